package com.velvalia.hcicloudsdk.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloudAssertTest {

    @Test
    public void logsThenThrowsInDebugMode() {
        // not in debug mode (the default): a failed check is logged, a passed one is not
        CloudAssert.assertTrue("Asr", "ok", true);
        CloudAssert.assertTrue("Asr", "bad state", false);
        CloudAssert.assertNotNull("Tts", "null param", "a", null, "b", null);
        assertEquals(1, ShadowLog.getLogsForTag("Asr").size());
        assertEquals("bad state", ShadowLog.getLogsForTag("Asr").get(0).msg);
        assertEquals(2, ShadowLog.getLogsForTag("Tts").size());

        CloudAssert.debugMode();
        CloudAssert.assertNotNull("Tts", "fine", "a", "b");
        try {
            CloudAssert.assertNotNull("Tts", "null param", "a", null);
            fail();
        } catch (AssertionFailedError e) {
            assertEquals("[Tts] null param", e.getMessage());
        }
        assertEquals(2, ShadowLog.getLogsForTag("Tts").size());
    }
}
