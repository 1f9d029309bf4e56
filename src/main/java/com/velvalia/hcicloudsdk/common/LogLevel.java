package com.velvalia.hcicloudsdk.common;

/** 日志类型
 * 
 *
 */
public class LogLevel {

	/** 日志不输出*/
	public static int LEVEL_NONE = 0;
	/** 只输出错误日志*/
	public static int LEVEL_ERROR = 1;
	/** 只输出错误、警告日志*/
	public static int LEVEL_WARNING = 2;
	/** 只输出错误、警告、一般信息日志*/
	public static int LEVEL_INFO = 3;
	/** 只输出错误、警告、一般信息、详细日志*/
	public static int LEVEL_DETAIL = 4;
	/** 输出错误、警告、一般信息、详细、调试日志*/
	public static int LEVEL_DEBUG = 5;
}
