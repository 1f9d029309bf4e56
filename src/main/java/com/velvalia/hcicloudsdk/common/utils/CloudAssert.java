/*
 * Runtime checks whose strictness follows a static flag that debugMode turns on and nothing here
 * turns off.
 */
package com.velvalia.hcicloudsdk.common.utils;

import junit.framework.Assert;

public class CloudAssert {
	private static boolean debugEnabled = false;
	
	public static void debugMode() {
		debugEnabled = true;
	}
	
	// In debug mode a failed check throws; otherwise it is only logged
	public static void assertTrue(String tag, String message, boolean boolVar) {
		if (debugEnabled) {
			Assert.assertTrue("[" + tag + "] " + message, boolVar);
		} else {
			if (!boolVar)
				CloudLog.e(tag, message);
		}
	}
	
	/**
	 * Checks each argument; outside debug mode each null logs the message once.
	 */
	public static void assertNotNull(String tag, String message, Object... params) {
		for (Object param : params)
			assertTrue(tag, message, param != null);
	}
}
