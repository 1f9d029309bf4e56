/*
 * Counterpart of the Umeng receiver for notifications that sendXiaomiNotification builds from
 * pass-through messages. Its own action strings keep the two sources apart. Each broadcast records
 * a time event, then either an open event with an activity launch or a cancel event.
 */
package com.kk.wnhycd.push;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.kk.wnhycd.stats.StatsReporter;

public class XiaomiPushNotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFICATION_OPEN = "com.kk.wnhycd.push.action_xiaomi_notification_open";

    public static final String ACTION_NOTIFICATION_CANCEL = "com.kk.wnhycd.push.action_xiaomi_notification_cancel";

    public static final String PARAM_CLASS = "param_class";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(PushRecordStore.LOG_TAG, "Action: " + intent.getAction());
        PushRecordStore.recordPushHour(context, "xiaomi_push_pass_through_time");
        if (action.equals(ACTION_NOTIFICATION_OPEN)) {
            PushRecordStore.recordPushHour(context, "xiaomi_push_pass_through_open");
            String cls = intent.getStringExtra(PARAM_CLASS);
            Bundle extras = intent.getExtras();
            Intent activityIntent = new Intent();
            activityIntent.setClassName(context, cls);
            // The launched activity receives every extra from the broadcast, so payload keys reach
            // it as strings.
            activityIntent.putExtras(extras);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(activityIntent);
            } catch (ActivityNotFoundException e) {
                StackTraceElement se = (new Throwable()).getStackTrace()[0];
                StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
                        "error_report_other", "error_report_other_push");
            }
        } else if (action.equals(ACTION_NOTIFICATION_CANCEL)) {
            PushRecordStore.recordPushHour(context, "xiaomi_push_pass_through_cannel");
        }
    }

}
