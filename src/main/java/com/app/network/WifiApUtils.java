/*
 * Queries and toggles the Wi-Fi hotspot by calling WifiManager's access-point methods through
 * reflection. initReflectionMethods scans WifiManager's public methods once per process and caches
 * four handles by name in static fields. setWifiApEnabled reuses the current hotspot
 * configuration, and when enabling it backs off if station Wi-Fi is on or turning on, or if the
 * hotspot reports a failed or invalid state.
 */
package com.app.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * WifiApUtils wifi ap 操作类
 * 
 */
public class WifiApUtils {
	/**
	 * States that block enabling; getWifiApState also returns WIFI_AP_STATE_FAILED when it cannot
	 * read the state.
	 */
	private static final int WIFI_AP_STATE_FAILED = 4;
	private static final int WIFI_AP_STATE_INVALID = 11;
	/**
	 * Set once the scan has run, even if some names were not found, so each handle is null-checked
	 * where it is used.
	 */
	private static boolean reflectionInitialized = false;
	private static Method isWifiApEnabledMethod = null;
	private static Method setWifiApEnabledMethod = null;
	private static Method getWifiApConfigurationMethod = null;
	private static Method getWifiApStateMethod = null;

	/**
	 * 询问wifi ap是否打开<br>
	 * 
	 * @return true wifi ap是打开的<br>
	 *         false wifi ap已关闭或者代码执行异常
	 */
	public static boolean isWifiApEnabled(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean ret = false;
		do {
			if (!initReflectionMethods(wifiMgr)) {
				break;
			}

			if (null == isWifiApEnabledMethod) {
				break;
			}

			Boolean retValue = false;
			try {
				retValue = (Boolean) isWifiApEnabledMethod.invoke(wifiMgr);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
			ret = retValue;
		} while (false);

		return ret;
	}

	/**
	 * 设置wifi ap是否打开;<br>
	 * 
	 * @param isEnabled true 打开wifi ap<br>
	 *            false 关闭wifi ap
	 * @return true 设置成功 <br>
	 *         false 设置失败
	 */
	public static boolean setWifiApEnabled(Context context, boolean isEnabled) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean ret = false;
		do {
			if (!initReflectionMethods(wifiMgr)) {
				break;
			}

			// The existing configuration is passed back unchanged, so toggling keeps the current
			// hotspot settings; without one, nothing is attempted.
			WifiConfiguration config = getWifiApConfiguration(wifiMgr);
			if (null == config) {
				break;
			}

			Object[] setArgv = new Object[2];
			setArgv[0] = config;
			setArgv[1] = isEnabled;

			if (isEnabled) {
				// Enabling is refused while station Wi-Fi is enabled or enabling, leaving ret
				// false, so the caller has to turn Wi-Fi off first.
				int wifiState = WifiUtils.getWifiState(context);
				if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
					break;
				}

				if (getWifiApStateMethod == null) {
					break;
				}

				int wifiApState = getWifiApState(wifiMgr);
				// A failed or invalid state, including an unreadable one mapped to FAILED, skips
				// the call and leaves ret false.
				if (wifiApState != WIFI_AP_STATE_FAILED && wifiApState != WIFI_AP_STATE_INVALID) {
					try {
						if (setWifiApEnabledMethod != null) {
							ret = (Boolean) setWifiApEnabledMethod.invoke(wifiMgr, setArgv);
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			} else {
				try {
					if (setWifiApEnabledMethod != null) {
						ret = (Boolean) setWifiApEnabledMethod.invoke(wifiMgr, setArgv);
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		} while (false);

		return ret;
	}

	/**
	 * Returns false only when there is no WifiManager before the first scan; once the flag is set
	 * it returns true whatever was found.
	 */
	private static boolean initReflectionMethods(WifiManager wifiMgr) {
		if (!reflectionInitialized) {
			if (wifiMgr == null) {
				return false;
			}

			Class<? extends WifiManager> wifiMgrCls = wifiMgr.getClass();
			Method[] methods = wifiMgrCls.getMethods();
			if (methods == null) {
				return false;
			}

			int length = methods.length;
			for (int i = 0; i < length; i++) {
				Method method = methods[i];
				if (method.getName().equals("isWifiApEnabled")) {
					isWifiApEnabledMethod = method;
				} else if (method.getName().equals("setWifiApEnabled")) {
					setWifiApEnabledMethod = method;
				} else if (method.getName().equals("getWifiApConfiguration")) {
					getWifiApConfigurationMethod = method;
				} else if (method.getName().equals("getWifiApState")) {
					getWifiApStateMethod = method;
				}
			}

			reflectionInitialized = true;
		}

		return true;
	}

	private static WifiConfiguration getWifiApConfiguration(WifiManager wifiManager) {
		WifiConfiguration configuration = null;
		try {
			if (getWifiApConfigurationMethod != null) {
				configuration = (WifiConfiguration) getWifiApConfigurationMethod.invoke(wifiManager);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configuration;
	}

	private static int getWifiApState(WifiManager wifiMgr) {
		try {
			if (getWifiApStateMethod != null) {
				return (Integer) getWifiApStateMethod.invoke(wifiMgr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return WIFI_AP_STATE_FAILED;
	}
}
