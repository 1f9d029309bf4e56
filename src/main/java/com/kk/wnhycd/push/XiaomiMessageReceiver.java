/*
 * Receives Xiaomi push callbacks and sends each kind of message down its own path. Pass-through
 * messages carry a JSON payload that becomes a local notification through
 * PushNotifier.showXiaomiNotification. Taps on notifications the push service showed itself go
 * straight to openMessageActivity. Arrivals only record a timed event, and command and register
 * results are only logged.
 */
package com.kk.wnhycd.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XiaomiMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
        PushRecordStore.recordPushHour(context, "xiaomi_push_pass_through_arrive");
        Log.i(PushRecordStore.LOG_TAG, "onReceivePassThroughMessage: "
                + message.getMessageId() + "  Content: " + message.getContent());
        String content = message.getContent();
        // Empty content skips the notification path, where parsing it would only raise and report
        // a JSON error.
        if (!TextUtils.isEmpty(content)) {
            PushNotifier.showXiaomiNotification(context, content);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        PushRecordStore.recordPushHour(context, "xiaomi_push_notification_open");
        Log.i(PushRecordStore.LOG_TAG, "onNotificationMessageClicked: "
                + message.getMessageId() + "  Content: " + message.getContent());
        String content = message.getContent();
        // This content is a click payload naming an activity, so no duplicate, channel or version
        // filtering applies here.
        if (!TextUtils.isEmpty(content)) {
            PushNotifier.openMessageActivity(context, content);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        PushRecordStore.recordPushHour(context, "xiaomi_push_notification_time");
        Log.i(PushRecordStore.LOG_TAG, "onNotificationMessageArrived: "
                + message.getMessageId());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
        Log.i(PushRecordStore.LOG_TAG, "onCommandResult: " + message.getCommand()
                + "  Result: " + message.getResultCode());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);
        Log.i(PushRecordStore.LOG_TAG, "onReceiveRegisterResult: " + message.getCommand()
                + "  Result: " + message.getResultCode());
    }

}
