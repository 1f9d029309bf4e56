/*
 * Integer code page identifiers for text encodings; several names share one value.
 */
package com.velvalia.hcicloudsdk.common;

/**<p> 编码页（codepage）定义 <p> 
 */
public class HciCodePage {

	public static final int HCI_CODEPAGE_ASCII = 437;					
	/**
	 * GB2312, GBK and GB18030 all equal 936, so a check against one also matches the others.
	 */
	public static final int HCI_CODEPAGE_GB2312 = 936;
	public static final int HCI_CODEPAGE_GBK = 936;				
	public static final int HCI_CODEPAGE_GB18030 = 936;
	public static final int HCI_CODEPAGE_BIG5 = 950;					
	public static final int HCI_CODEPAGE_UTF16 = 1200;				
	/**
	 * UTF-16 little-endian and Unicode share 1200; the big-endian forms share 1201.
	 */
	public static final int HCI_CODEPAGE_UTF16_LE = 1200;
	public static final int HCI_CODEPAGE_UNICODE = 1200;
	public static final int HCI_CODEPAGE_UTF16_BE = 1201;
	public static final int HCI_CODEPAGE_UNICODE_BE = 1201;
	public static final int HCI_CODEPAGE_UTF7 = 65000;					
	public static final int HCI_CODEPAGE_UTF8 = 65001;					

}
