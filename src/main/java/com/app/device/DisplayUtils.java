/*
 * Reads the context's DisplayMetrics on every call and converts pixel counts to inches by dividing
 * by the physical density of the matching axis, xdpi for width and ydpi for height, so each result
 * reflects the current metrics.
 */
package com.app.device;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * DisplayUtils —— 获取设备和显示屏相关信息
 * 
 */
public class DisplayUtils {

	/**
	 * 获取屏幕的宽度，单位像素
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 获取屏幕的高度，单位像素
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 获取屏幕宽度（英寸尺寸）
	 *
	 * @return 英寸
	 */
	public static double getScreenWidthInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The double cast makes the division run in double precision; for example 1080 pixels over
		// an xdpi of 420 gives about 2.57 inches.
		return (double) dm.widthPixels / dm.xdpi;
	}

	/**
	 * 获取屏幕高度（英寸尺寸）
	 *
	 * @return 英寸
	 */
	public static double getScreenHeightInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (double) dm.heightPixels / dm.ydpi;
	}

	/**
	 * 获取屏幕面积（平方英寸）
	 */
	public static double getScreenArea(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Equals width inches times height inches, folded into total pixels over xdpi times ydpi.
		return (double) (dm.widthPixels * dm.heightPixels) / (dm.xdpi * dm.ydpi);
	}
}
