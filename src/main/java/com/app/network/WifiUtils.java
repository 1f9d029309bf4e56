/*
 * Reads Wi-Fi state, connectivity, signal level and link speed from WifiManager and
 * ConnectivityManager, and switches Wi-Fi on or off. Each reader falls back to a fixed default
 * (WIFI_STATE_UNKNOWN, false or 0) when a service or connection info is missing or a call throws.
 * WifiApUtils calls getWifiState to decide whether the hotspot may be enabled.
 */
package com.app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * WifiUtils wifi 操作类
 * 
 */
public class WifiUtils {

	/**
	 * Number of buckets passed to calculateSignalLevel, giving levels 0 through 4.
	 */
	public static final int SIGNAL_LEVEL_COUNT = 5;
	public static final int UNKNOWN_VALUE = -1;

	/**
	 * 获取wifi状态
	 * 
	 * @return {@link WifiManager#WIFI_STATE_DISABLED} <br>
	 *         {@link WifiManager#WIFI_STATE_DISABLING} <br>
	 *         {@link WifiManager#WIFI_STATE_ENABLED} <br>
	 *         {@link WifiManager#WIFI_STATE_ENABLING} <br>
	 *         {@link WifiManager#WIFI_STATE_UNKNOWN}
	 * 
	 */
	public static int getWifiState(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr == null) {
			return WifiManager.WIFI_STATE_UNKNOWN;
		}
		return wifiMgr.getWifiState();
	}

	/**
	 * wifi是否已连接
	 * 
	 */
	public static boolean isWifiConnected(Context context) {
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

			// Only the active network is checked, so when mobile data is the active network this
			// is false.
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * 获取wifi信号RSSI等级
	 * 
	 * @return [0,4]之间的整数
	 * 
	 */
	public static int getWifiRssiLevel(Context context) {
		WifiManager wifiMgr;
		try {
			wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connInfo = wifiMgr.getConnectionInfo();
			if (connInfo == null) {
				return 0;
			}
			// calculateSignalLevel maps RSSI in dBm into SIGNAL_LEVEL_COUNT buckets, for example
			// -50 dBm to 4 and -100 dBm to 0; missing info or an exception also yields 0,
			// indistinguishable from the weakest signal.
			return WifiManager.calculateSignalLevel(connInfo.getRssi(), SIGNAL_LEVEL_COUNT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取wifi连接的link speed 速率
	 * 
	 * @return Mbps
	 * 
	 */
	public static int getWifiLinkSpeed(Context context) {
		WifiManager wifiMgr;
		try {
			wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connInfo = wifiMgr.getConnectionInfo();
			if (connInfo == null) {
				return 0;
			}

			// A missing WifiManager raises NullPointerException, which is caught below and gives
			// 0.
			return connInfo.getLinkSpeed();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 设置wifi打开或关闭，若设置失败返回false
	 * 
	 * @param state
	 *            {@link WifiManager#WIFI_STATE_DISABLED} <br>
	 *            {@link WifiManager#WIFI_STATE_ENABLED} <br>
	 * 
	 * @return true-设置成功 false-设置失败
	 * 
	 */
	public static boolean setWifiEnabledState(Context context, int state) {
		// Only the two steady states are accepted; DISABLING, ENABLING and UNKNOWN return false at
		// once.
		if ((state != WifiManager.WIFI_STATE_DISABLED) && (state != WifiManager.WIFI_STATE_ENABLED)) {
			return false;
		}
		boolean isEnabled = (state == WifiManager.WIFI_STATE_ENABLED);
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			// Passes setWifiEnabled's result straight back; a SecurityException gives false.
			return wifiMgr.setWifiEnabled(isEnabled);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return false;
	}
}
