/*
 * Looks up the channel string declared under a manifest meta-data key for this package. Returns an
 * empty string when no channel can be read.
 */
package com.kk.wnhycd.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 读取应用在AndroidManifest.xml中声明的渠道号
 */
public class ChannelUtils {

	private static final String KEY_CHANNEL = "UMENG_CHANNEL";

	public static String getChannel(Context context) {
		String channel = "";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Missing meta-data or a missing key leaves the empty default in place, as does a
			// failed package lookup caught below.
			if (info.metaData != null && info.metaData.getString(KEY_CHANNEL) != null) {
				channel = info.metaData.getString(KEY_CHANNEL);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return channel;
	}
}
