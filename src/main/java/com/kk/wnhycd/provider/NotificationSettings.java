/*
 * Reads the user's sound and vibration switches from the app's default SharedPreferences. Both
 * count as on until the user stores false.
 */
package com.kk.wnhycd.provider;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 用户的通知设置，保存在应用的默认SharedPreferences中
 */
public class NotificationSettings {

	public static final String KEY_SOUND = "notification_sound";

	public static final String KEY_VIBRATE = "notification_vibrate";

	/**
	 * Defaults to true when the key was never written.
	 */
	public static boolean isSoundEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SOUND, true);
	}

	public static boolean isVibrateEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_VIBRATE, true);
	}
}
