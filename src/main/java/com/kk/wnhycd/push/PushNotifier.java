/*
 * Turns JSON push payloads into one local notification and turns click payloads into an activity
 * launch. The show methods share one path: parsePushFields splits the JSON into known fields and
 * leftover extras, and checkPushConditions filters by message ID, channel and version code. A send
 * method then wraps the result in open and cancel broadcasts for its vendor's receiver, and
 * postNotification posts it. openMessageActivity is the separate click path. JSON and number
 * errors are reported through StatsReporter and end the path without throwing.
 */
package com.kk.wnhycd.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.talsalix.pm.util.PackageQuery;
import com.kk.wnhycd.R;
import com.kk.wnhycd.provider.NotificationSettings;
import com.kk.wnhycd.stats.StatsReporter;
import com.kk.wnhycd.utils.ChannelUtils;
import com.kk.wnhycd.utils.ValueRef;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifier {

	/**
	 * Both push sources post under this one ID, so a newer push replaces the one still showing
	 * instead of stacking.
	 */
	private final static int NOTIFICATION_ID = 1000;

	private final static String KEY_MESSAGE_ID = "MessageId";

	private final static String KEY_ACTIVITY = "Activity";

	private final static String KEY_TITLE = "Title";

	private final static String KEY_CONTENT = "Content";

	/**
	 * The channel and version keys below are matched case-sensitively, unlike the four keys above,
	 * so a key spelled channel falls through into extras.
	 */
	private static final String KEY_CHANNEL = "Channel";

	/**
	 * Comma-separated version codes; the push passes only if one of them equals the installed
	 * code.
	 */
	private static final String KEY_VERSION_EQUAL = "VEqual";

	/**
	 * Single version code; the push is dropped when this value is below the installed code.
	 */
	private static final String KEY_VERSION_MORE = "VMore";

	/**
	 * Single version code; the push is dropped when this value is above the installed code.
	 */
	private static final String KEY_VERSION_LESS = "VLess";

	/**
	 * Holders start as null so later steps can tell an absent key from a present one. Extras
	 * starts as an empty Bundle because the parser writes into it directly.
	 */
	public static void showUmengNotification(Context context, String message) {
		ValueRef<String> messageId = new ValueRef<String>(null);
		ValueRef<String> activity = new ValueRef<String>(null);
		ValueRef<String> title = new ValueRef<String>(null);
		ValueRef<String> content = new ValueRef<String>(null);
		ValueRef<String> channel = new ValueRef<String>(null);
		ValueRef<String> versionEqual = new ValueRef<String>(null);
		ValueRef<String> versionMore = new ValueRef<String>(null);
		ValueRef<String> versionLess = new ValueRef<String>(null);
		ValueRef<Bundle> extras = new ValueRef<Bundle>(new Bundle());
		if (parsePushFields(message, messageId, activity, title, content, channel, versionEqual, versionMore, versionLess, extras)) {
			if (checkPushConditions(context, messageId.value, channel.value, versionEqual.value, versionMore.value, versionLess.value)) {
				sendUmengNotification(context, title.value, content.value, activity.value, extras.value);
			}
		}
	}

	/**
	 * Same path as showUmengNotification; only the send step differs, routing taps and dismissals
	 * to the Xiaomi receiver.
	 */
	public static void showXiaomiNotification(Context context, String message) {
		ValueRef<String> messageId = new ValueRef<String>(null);
		ValueRef<String> activity = new ValueRef<String>(null);
		ValueRef<String> title = new ValueRef<String>(null);
		ValueRef<String> content = new ValueRef<String>(null);
		ValueRef<String> channel = new ValueRef<String>(null);
		ValueRef<String> versionEqual = new ValueRef<String>(null);
		ValueRef<String> versionMore = new ValueRef<String>(null);
		ValueRef<String> versionLess = new ValueRef<String>(null);
		ValueRef<Bundle> extras = new ValueRef<Bundle>(new Bundle());
		if (parsePushFields(message, messageId, activity, title, content, channel, versionEqual, versionMore, versionLess, extras)) {
			if (checkPushConditions(context, messageId.value, channel.value, versionEqual.value, versionMore.value, versionLess.value)) {
				sendXiaomiNotification(context, title.value, content.value, activity.value, extras.value);
			}
		}
	}

	/**
	 * Fills the holders in place and returns true once every key is read. Input that is not a JSON
	 * object returns false, possibly after filling some holders, which callers then ignore. For
	 * {"title":"t","Content":"c","Activity":"A","id":"7"} the first three keys land in their
	 * holders and only id goes into extras.
	 */
	private static boolean parsePushFields(String message, ValueRef<String> messageId, ValueRef<String> activity, ValueRef<String> title,
			ValueRef<String> content, ValueRef<String> channel, ValueRef<String> versionEqual, ValueRef<String> versionMore, ValueRef<String> versionLess,
			ValueRef<Bundle> extras) {
		boolean ret = false;
		try {
			JSONObject jsonObj = new JSONObject(message);
			JSONArray array = jsonObj.names();
			// names() is null for an empty object, so {} sets nothing and still returns true.
			for (int i = 0; null != array && i < array.length(); i++) {
				String k = array.getString(i);
				String v = jsonObj.getString(k);
				if (k.equalsIgnoreCase(KEY_MESSAGE_ID)) {
					messageId.value = v;
				} else if (k.equalsIgnoreCase(KEY_ACTIVITY)) {
					activity.value = v;
				} else if (k.equalsIgnoreCase(KEY_TITLE)) {
					title.value = v;
				} else if (k.equalsIgnoreCase(KEY_CONTENT)) {
					content.value = v;
				} else if (k.equals(KEY_CHANNEL)) {
					channel.value = v;
				} else if (k.equals(KEY_VERSION_EQUAL)) {
					versionEqual.value = v;
				} else if (k.equals(KEY_VERSION_MORE)) {
					versionMore.value = v;
				} else if (k.equals(KEY_VERSION_LESS)) {
					versionLess.value = v;
				} else {
					extras.value.putString(k, v);
				}
			}
			ret = true;
		} catch (JSONException e) {
			// Element 0 of a new Throwable's stack is this method, so the report names this file
			// and line.
			StackTraceElement se = (new Throwable()).getStackTrace()[0];
			StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
					"error_report_other", "error_report_other_push");
		}
		return ret;
	}

	/**
	 * Starts the activity named by the Activity key, resolved in this app's package, with every
	 * other key as a string extra. Nothing starts if the JSON is malformed or Activity is missing
	 * or empty.
	 */
	public static void openMessageActivity(Context context, String activityIntent) {
		ValueRef<String> activity = new ValueRef<String>(null);
		ValueRef<Intent> intent = new ValueRef<Intent>(new Intent());
		if (parseActivityIntent(activityIntent, activity, intent) && !TextUtils.isEmpty(activity.value)) {
			Intent openIntent = new Intent(intent.value);
			openIntent.setComponent(new ComponentName(context.getPackageName(), activity.value));
			// Callers pass a receiver's context, and starting an activity from a non-activity
			// context needs a new task.
			openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openIntent);
		}
	}

	private static boolean parseActivityIntent(String message, ValueRef<String> activity, ValueRef<Intent> intent) {
		boolean ret = false;
		try {
			JSONObject jsonObj = new JSONObject(message);
			JSONArray array = jsonObj.names();
			for (int i = 0; null != array && i < array.length(); i++) {
				String k = array.getString(i);
				String v = jsonObj.getString(k);
				if (k.equalsIgnoreCase(KEY_ACTIVITY)) {
					activity.value = v;
				} else {
					intent.value.putExtra(k, v);
				}
			}
			ret = true;
		} catch (JSONException e) {
			StackTraceElement se = (new Throwable()).getStackTrace()[0];
			StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
					"error_report_other", "error_report_other_push");
		}
		return ret;
	}

	/**
	 * Checks run in order and stop at the first failure: duplicate ID, channel, exact version
	 * list, then the VMore and VLess bounds. The duplicate check also records the ID, so a message
	 * dropped later by channel or version is still remembered. With installed code 130, VEqual
	 * "120,130" passes and VMore "125" then fails since 125 < 130; VLess "140" alone would also
	 * fail since 140 > 130.
	 */
	private static boolean checkPushConditions(Context context, String messageId, String channel, String versionEqual, String versionMore,
			String versionLess) {
		boolean ret = false;
		if (!PushRecordStore.isDuplicatePush(context, messageId)) {
			// A blank channel value reaches all channels. Otherwise the app's channel must equal
			// one trimmed entry exactly, so "a, b" matches b but not B.
			if (TextUtils.isEmpty(channel) || containsTrimmed(ChannelUtils.getChannel(context), channel.split(","))) {
				int currentVersion = PackageQuery.getVersionCode(context, context.getPackageName());
				if (TextUtils.isEmpty(versionEqual) || matchesVersion(currentVersion, versionEqual.split(","))) {
					ret = true;
					// ret is set first so the bound checks below can only clear it; a bound that
					// is not a whole number clears it too.
					if (!TextUtils.isEmpty(versionMore)) {
						try {
							int more = Integer.parseInt(versionMore.trim());
							if (more < currentVersion) {
								ret = false;
							}
						} catch (NumberFormatException e) {
							StackTraceElement se = (new Throwable()).getStackTrace()[0];
							StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
									"error_report_other", "error_report_other_push");
							ret = false;
						}
					}
					if (ret && !TextUtils.isEmpty(versionLess)) {
						try {
							int less = Integer.parseInt(versionLess.trim());
							if (less > currentVersion) {
								ret = false;
							}
						} catch (NumberFormatException e) {
							StackTraceElement se = (new Throwable()).getStackTrace()[0];
							StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
									"error_report_other", "error_report_other_push");
							ret = false;
						}
					}
				}
			}
		}
		return ret;
	}

	private static boolean containsTrimmed(String str, String[] strs) {
		boolean ret = false;
		for (String s : strs) {
			if (str.equals(s.trim())) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns true at the first entry equal to the installed code. Matching stops at the first
	 * malformed entry, so "x,130" fails for 130 while "130,x" passes.
	 */
	private static boolean matchesVersion(int currentVersion, String[] versions) {
		boolean ret = false;
		for (String v : versions) {
			try {
				int version = Integer.parseInt(v.trim());
				if (currentVersion == version) {
					ret = true;
					break;
				}
			} catch (NumberFormatException e) {
				StackTraceElement se = (new Throwable()).getStackTrace()[0];
				StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
						"error_report_other", "error_report_other_push");
				// 版本号格式错误时停止匹配
				break;
			}
		}
		return ret;
	}

	/**
	 * Posts nothing unless title, content and activity are all non-empty. The open intent carries
	 * the activity name and every extra to UMengPushNotificationReceiver, which starts the
	 * activity on tap; the cancel intent only marks a dismissal.
	 */
	private static void sendUmengNotification(Context context, String title, String content, String activity, Bundle extras) {
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !TextUtils.isEmpty(activity)) {
			Intent openIntent = new Intent(context, UMengPushNotificationReceiver.class);
			openIntent.setAction(UMengPushNotificationReceiver.ACTION_NOTIFICATION_OPEN);
			openIntent.putExtra(UMengPushNotificationReceiver.PARAM_CLASS, activity);
			openIntent.putExtras(extras);
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent per action and
			// swaps in the newest extras, matching the single notification ID.
			PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent cancelIntent = new Intent(context, UMengPushNotificationReceiver.class);
			cancelIntent.setAction(UMengPushNotificationReceiver.ACTION_NOTIFICATION_CANCEL);
			PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			postNotification(context, title, content, openPendingIntent, cancelPendingIntent);
		}
	}

	private static void sendXiaomiNotification(Context context, String title, String content, String activity, Bundle extras) {
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && !TextUtils.isEmpty(activity)) {
			Intent openIntent = new Intent(context, XiaomiPushNotificationReceiver.class);
			openIntent.setAction(XiaomiPushNotificationReceiver.ACTION_NOTIFICATION_OPEN);
			openIntent.putExtra(XiaomiPushNotificationReceiver.PARAM_CLASS, activity);
			openIntent.putExtras(extras);
			PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent cancelIntent = new Intent(context, XiaomiPushNotificationReceiver.class);
			cancelIntent.setAction(XiaomiPushNotificationReceiver.ACTION_NOTIFICATION_CANCEL);
			PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			postNotification(context, title, content, openPendingIntent, cancelPendingIntent);
		}
	}

	private static void postNotification(Context context, String title, String content, PendingIntent openPendingIntent, PendingIntent cancelPendingIntent) {
		// Lights are always on; sound and vibration follow the user's NotificationSettings.
		int defaults = Notification.DEFAULT_LIGHTS;
		if (NotificationSettings.isSoundEnabled(context)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (NotificationSettings.isVibrateEnabled(context)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setWhen(System.currentTimeMillis());
		// Auto-cancel clears the notification on tap, and the delete intent fires when the user
		// clears it, so the receiver counts both outcomes.
		builder.setAutoCancel(true);
		builder.setOngoing(false);
		builder.setSmallIcon(R.drawable.ic_launcher);

		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setContentIntent(openPendingIntent);
		builder.setDeleteIntent(cancelPendingIntent);
		builder.setDefaults(defaults);
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

}
