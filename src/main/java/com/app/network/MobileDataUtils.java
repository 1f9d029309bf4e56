/*
 * Reads and toggles mobile data. The setting check reads the "mobile_data" integer from
 * Settings.Secure, the connection check inspects the active network, and the toggle calls
 * ConnectivityManager.setMobileDataEnabled by reflection. The setting check and the toggle both
 * return false on FROYO (API 8) and older.
 */
package com.app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * MobileDataUtils 管理手机数网络
 * 
 */
public class MobileDataUtils {

	private static final String MOBILE_DATA_SETTING = "mobile_data";

	private static final int DATA_DISABLED = 0;
	private static final int DATA_ENABLED = 1;

	/**
	 * 手机网络设置是否打开，或者说是否允许应用使用手机流量
	 * 
	 */
	public static boolean isMobileDataSettingOn(Context context) {
		boolean ret = false;
		// Strictly newer than FROYO only; a missing setting defaults to DATA_DISABLED, and any
		// value other than 1 also yields false.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			int dataSet = Settings.Secure.getInt(context.getContentResolver(), MOBILE_DATA_SETTING, DATA_DISABLED);
			if (dataSet == DATA_ENABLED) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 手机网络是否打开
	 * 
	 */
	public static boolean isMobileDataConnected(Context context) {
		boolean ret = false;
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null) {
				return false;
			}
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info == null) {
				return false;
			}

			if (!info.isConnected()) {
				return false;
			}

			// Only the active network is examined, so when Wi-Fi is the active network this is
			// false even if mobile data is also up.
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 
	 * 开启或关闭手机网络
	 */
	public static boolean setMobileDataEnabled(Context context, boolean enable) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			// API level 8及以下版本系统暂不支持通过API 接口控制移动网络开关
			return false;
		}

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return invokeSetMobileDataEnabled(connMgr, Boolean.valueOf(enable));
	}

	// 开启或关闭移动网络
	private static boolean invokeSetMobileDataEnabled(ConnectivityManager manager, Boolean enable) {
		Method methodSetMobileDataEnabled;
		boolean ret = true;
		@SuppressWarnings("rawtypes")
		Class connClass = ConnectivityManager.class;
		// The component type of boolean[] is the primitive boolean.class, which getMethod needs to
		// match a primitive parameter; Boolean.class would not match.
		Class<?> booleanClass = new boolean[] {}.getClass().getComponentType();
		try {
			methodSetMobileDataEnabled = connClass.getMethod("setMobileDataEnabled", booleanClass);
			if (methodSetMobileDataEnabled != null) {
				Object[] invokeArgs = { enable };
				boolean acc = methodSetMobileDataEnabled.isAccessible();
				methodSetMobileDataEnabled.setAccessible(true);
				methodSetMobileDataEnabled.invoke(manager, invokeArgs);
				methodSetMobileDataEnabled.setAccessible(acc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// ret starts true and turns false only here; getMethod throws NoSuchMethodException
			// rather than returning null, so a missing method also lands here.
			ret = false;
		}

		return ret;
	}
}
