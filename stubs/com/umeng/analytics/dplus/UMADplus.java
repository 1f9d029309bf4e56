/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.dplus.UMADplus), which can't be had here:
 * only the calls this project makes; each event is logged instead of being sent.
 */
package com.umeng.analytics.dplus;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class UMADplus {

    private static final String TAG = "UMADplus";

    public static void track(Context context, String eventName) {
        Log.i(TAG, "track: " + eventName);
    }

    public static void track(Context context, String eventName, Map<String, Object> properties) {
        Log.i(TAG, "track: " + eventName + " " + properties);
    }
}
