/*
 * Checks push handling under Robolectric. Umeng and Xiaomi messages given as JSON are filtered by
 * rules and by duplicate ids, then posted as notifications whose tap opens the activity and url
 * named in the JSON. Events are read back from the MobclickAgent log tag. The helpers inspect the
 * shadow NotificationManager and the next started activity; started idles the main looper first so
 * launches fired by pending intents have already run.
 */
package com.kk.wnhycd.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.kk.wnhycd.provider.NotificationSettings;
import com.umeng.message.entity.UMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String RESULT = "com.kk.kkads.ads.ResultActivity";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The text in more is spliced in before the closing brace, so it must start with a comma.
	 */
	private static String push(String id, String more) {
		return "{\"MessageId\":\"" + id + "\",\"Title\":\"T\",\"Content\":\"C\",\"Activity\":\"" + RESULT
				+ "\",\"url\":\"http://u\"" + more + "}";
	}

	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call sees only launches since the
	 * previous one, and null when nothing new has started.
	 */
	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static void assertOpens(Intent i) {
		assertEquals(RESULT, i.getComponent().getClassName());
		assertEquals("http://u", i.getStringExtra("url"));
	}

	/**
	 * Matches a substring of any message under that tag, so the tests check only the event name
	 * and the start of its time field.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	// notification posted; tapping it opens the activity, dismissing it is recorded
	@Test
	public void umengNotificationOpensAndCancels() throws Exception {
		// Sound is off in the settings, so the notification drops DEFAULT_SOUND but keeps
		// DEFAULT_VIBRATE.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(NotificationSettings.KEY_SOUND, false).commit();
		PushNotifier.showUmengNotification(app, push("u1", ""));
		Notification n = posted().get(0);
		assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("C", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
		n.contentIntent.send();
		assertOpens(started());
		assertTrue(logged("umeng_push_custom_open {push_time_key="));
		// Dismissing starts no activity and only logs the cancel event.
		n.deleteIntent.send();
		assertNull(started());
		assertTrue(logged("umeng_push_custom_cancel {push_time_key="));
	}

	// the same on the Xiaomi side, reached through the pass-through callback
	@Test
	public void xiaomiPassThroughPostsNotificationThatOpens() throws Exception {
		XiaomiMessageReceiver receiver = new XiaomiMessageReceiver();
		receiver.onReceivePassThroughMessage(app, new MiPushMessage("x1", push("x1", "")));
		Notification n = posted().get(0);
		assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
		n.contentIntent.send();
		assertOpens(started());
		n.deleteIntent.send();
		// Consumes whatever the delete intent might start, so both logs are checked after both
		// intents have run.
		started();
		assertTrue(logged("xiaomi_push_pass_through_open {push_time_key="));
		assertTrue(logged("xiaomi_push_pass_through_cannel {push_time_key="));
	}

	// the clicked callbacks open the activity named in the JSON
	@Test
	public void openMessageActivityAndClickCallbacks() {
		String json = "{\"Activity\":\"" + RESULT + "\",\"url\":\"http://u\"}";
		// These paths open the activity straight from the JSON, with no notification posted first.
		PushNotifier.openMessageActivity(app, json);
		assertOpens(shadowOf(app).getNextStartedActivity());
		new UmengClickHandler().dealWithCustomAction(app, new UMessage("m", json));
		assertOpens(shadowOf(app).getNextStartedActivity());
		XiaomiMessageReceiver receiver = new XiaomiMessageReceiver();
		receiver.onNotificationMessageClicked(app, new MiPushMessage("m", json));
		assertOpens(shadowOf(app).getNextStartedActivity());
		// A message that merely arrives only logs its time event.
		receiver.onNotificationMessageArrived(app, new MiPushMessage("m", json));
		assertTrue(logged("xiaomi_push_notification_time {push_time_key="));
	}

	// message ids kept in a file; the push hour reported
	@Test
	public void duplicateCheckAndPushHour() {
		PushRecordStore.recordPushHour(app, "t");
		// The logged time is the current time cut to the hour.
		assertTrue(logged("t {push_time_key=" + new SimpleDateFormat("yyyy-M-d H:00:00").format(new Date()) + "}"));
		assertFalse(PushRecordStore.isDuplicatePush(app, "a"));
		// The first sight of an id returns false and records it in the kkpush_share file.
		assertTrue(new File(app.getFilesDir(), "kkpush_share").length() > 0);
		assertFalse(PushRecordStore.isDuplicatePush(app, "b"));
		// Ids match regardless of case, so "A" counts as the recorded "a".
		assertTrue(PushRecordStore.isDuplicatePush(app, "A"));
		assertTrue(PushRecordStore.isDuplicatePush(app, "b"));
		for (String id : new String[] { "c", "d", "e", "f" }) {
			assertFalse(PushRecordStore.isDuplicatePush(app, id));
		}
		// the newest ids are the ones kept
		assertTrue(PushRecordStore.isDuplicatePush(app, "e"));
	}

	// rules: each case posts nothing (versionCode 1, channel "official")
	@Test
	public void rulesThatPostNothing() {
		// The rules are checked against versionCode 1 and channel "official". A channel list
		// without official, a VEqual without 1, a VMore of 0 and a VLess of 2 each block the post.
		// Each message uses its own id, so the duplicate check is not what stops it.
		String[] ruledOut = {
				",\"Channel\":\"xiaomi, huawei\"",
				",\"VEqual\":\"2,3\"",
				",\"VMore\":\"0\"",
				",\"VLess\":\"2\"",
		};
		for (int i = 0; i < ruledOut.length; i++) {
			PushNotifier.showUmengNotification(app, push("r" + i, ruledOut[i]));
		}
		PushNotifier.showXiaomiNotification(app, "not json");
		assertTrue(logged("error_report_other {error_report_other_push="));
		assertEquals(0, posted().size());
		// The message passes with official listed, 1 in VEqual and 1 for both bounds, even with
		// spaces after the commas.
		PushNotifier.showUmengNotification(app, push("ok", ",\"Channel\":\"xiaomi, official\",\"VEqual\":\"3, 1\",\"VMore\":\"1\",\"VLess\":\"1\""));
		assertEquals(1, posted().size());
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Reusing the id "ok" from the Umeng message posts nothing, so the duplicate check spans
		// both channels.
		PushNotifier.showXiaomiNotification(app, push("ok", ""));
		assertEquals(0, posted().size());
	}
}
