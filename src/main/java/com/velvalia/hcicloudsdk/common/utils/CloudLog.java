/*
 * Passes each error tag and message unchanged to Android's Log.e.
 */
package com.velvalia.hcicloudsdk.common.utils;

import android.util.Log;

public class CloudLog {

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
