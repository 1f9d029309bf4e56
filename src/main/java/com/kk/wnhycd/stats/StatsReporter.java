/*
 * Passes stats events to EventReporter. reportError reuses the application context saved by the
 * most recent onEvent, so it gets null until onEvent has run once.
 */
package com.kk.wnhycd.stats;

import android.content.Context;

import com.kk.download.EventReporter;

/**
 * 统计事件上报，交给EventReporter处理
 */
public class StatsReporter {

	private static Context appContext;

	public static void onEvent(Context context, String eventId, String key, String value) {
		// Saved for reportError, which takes no context of its own.
		appContext = context.getApplicationContext();
		EventReporter.trackEventParam(context, eventId, key, value);
	}

	public static void reportError(String where, String message, String eventId, String key) {
		EventReporter.trackVersionedEvent(appContext, where, message, eventId, key);
	}
}
