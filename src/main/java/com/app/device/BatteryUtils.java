package com.app.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * BatteryUtils 电池工具类,获取与设备电池相关的信息，具体内容的获取通过Intent对象的extra来获取
 * 
 */
public class BatteryUtils {
	/**
	 * Extra for {@link android.content.Intent#ACTION_BATTERY_CHANGED}: integer
	 * containing the current health constant.
	 * 
	 * @return 电池健康状态
	 */
	public static int getBatteryHealth(Context context) {
		// Stays BATTERY_HEALTH_UNKNOWN when no intent is delivered or the extra is absent.
		int ret = BatteryManager.BATTERY_HEALTH_UNKNOWN;
		// Passing a null receiver registers nothing. For this sticky broadcast the call only
		// returns the last ACTION_BATTERY_CHANGED intent, or null if none has been sent yet. Every
		// method here re-reads it, so two calls can see different snapshots.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			ret = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		}
		return ret;
	}

	/**
	 * Extra for {@link android.content.Intent#ACTION_BATTERY_CHANGED}: resource
	 * ID of a small status bar icon indicating the current battery state.
	 * 
	 * @return 电池电量图标
	 */
	public static int getBatteryIconSmall(Context context) {
		// The extra is a resource ID, so 0 means no icon, both when the intent is missing and when
		// the extra is.
		int ret = 0;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			ret = batteryIntent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
		}
		return ret;
	}

	/**
	 * Extra for {@link android.content.Intent#ACTION_BATTERY_CHANGED}: integer
	 * containing the current battery level, from 0 to
	 * {@link BatteryManager#EXTRA_SCALE}.
	 * 
	 * @return 电池电量百分比([0,100]之间的整数)
	 */
	public static int getBatteryLevelPercent(Context context) {
		int level = 0;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			// A level of 0 returns 0 straight away without reading the scale.
			int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			if (rawlevel != 0) {
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				// A zero or missing scale leaves the result at 0 instead of dividing by zero.
				if (scale != 0) {
					// Multiplying before dividing keeps the precision. For example, raw 37 and
					// scale 50 give 3700 / 50 = 74, while 37 / 50 * 100 would give 0.
					level = rawlevel * 100 / scale;
				}
			}
		}
		return level;
	}

	/**
	 * 电池是否拔出电源<br>
	 * 如果电池接在USB端口上，需要先将USB线拔出
	 * 
	 * @return true-电池已拔出 false-电池未拔出
	 */
	public static boolean isBatteryUnplugged(Context context) {
		boolean ret = false;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			// 0 means no power source. Any nonzero source counts as plugged, and a missing intent
			// also yields false.
			int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			ret = (0 == plugged);
		}
		return ret;
	}

	/**
	 * 电池插上的电源为USB电源
	 * 
	 * @return true-usb电源 false-非usb电源
	 */
	public static boolean isPluggedUsb(Context context) {
		boolean ret = false;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// This is exact equality, so only a value equal to BATTERY_PLUGGED_USB matches.
			ret = (BatteryManager.BATTERY_PLUGGED_USB == plugged);
		}
		return ret;
	}

	/**
	 * 电池插上的电源为AC电源
	 * 
	 * @return true-AC电源 false-非AC电源
	 */
	public static boolean isPluggedAc(Context context) {
		boolean ret = false;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			ret = (BatteryManager.BATTERY_PLUGGED_AC == plugged);
		}
		return ret;
	}

	/**
	 * Extra for {@link android.content.Intent#ACTION_BATTERY_CHANGED}: boolean
	 * indicating whether a battery is present.
	 * 
	 * @return true-电池已安装 false-电池未安装
	 */
	public static boolean isBatteryPresent(Context context) {
		boolean ret = false;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			ret = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
		}
		return ret;
	}

	/**
	 * Extra for {@link android.content.Intent#ACTION_BATTERY_CHANGED}: integer
	 * containing the current status constant.
	 * 
	 * @return 设备当前状态
	 */
	public static int getBatteryStatus(Context context) {
		int ret = BatteryManager.BATTERY_STATUS_UNKNOWN;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			ret = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		}
		return ret;
	}

	/**
	 * Extra for {@link android.content.Intent#ACTION_BATTERY_CHANGED}: String
	 * describing the technology of the current battery.
	 * 
	 * @return 电池技术名称
	 */
	public static String getBatteryTechnology(Context context) {
		String ret = "";
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			// getStringExtra gives null when the extra is absent, so "" is returned only when no
			// intent is delivered.
			ret = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		}
		return ret;
	}

	/**
	 * Extra for {@link android.content.Intent#ACTION_BATTERY_CHANGED}: integer
	 * containing the current temperature expressed in tenths of a degree
	 * Centigrade.
	 * 
	 * @return 电池温度
	 */
	public static int getBatteryTemperature(Context context) {
		// The value is in tenths of a degree, so 315 means 31.5 °C. It is 0 when no intent is
		// delivered.
		int ret = 0;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			ret = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		}
		return ret;
	}

	/**
	 * Extra for {@link android.content.Intent#ACTION_BATTERY_CHANGED}: integer
	 * containing the current battery voltage level.
	 * 
	 * @return 电池电压 mV
	 */
	public static int getBatteryVoltage(Context context) {
		int ret = 0;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			// The value is in millivolts, as reported by the intent. It is 0 when unavailable.
			ret = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		}
		return ret;
	}

}
