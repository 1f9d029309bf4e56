/*
 * Handles a tap on an Umeng notification whose click is a custom action. After the library's
 * default handling it records an open event and, when the custom payload is not empty, passes it
 * to PushNotifier.openMessageActivity.
 */
package com.kk.wnhycd.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

/**
 * 处理友盟通知的自定义点击动作
 */
public class UmengClickHandler extends UmengNotificationClickHandler {

	@Override
	public void dealWithCustomAction(Context context, UMessage message) {
		super.dealWithCustomAction(context, message);
		PushRecordStore.recordPushHour(context, "umeng_push_notification_open");
		Log.i(PushRecordStore.LOG_TAG, "dealWithCustomAction: " + message.message_id + "  Content: " + message.custom);
		if (!TextUtils.isEmpty(message.custom)) {
			PushNotifier.openMessageActivity(context, message.custom);
		}
	}

}
