/*
 * Stand-in for the Umeng push SDK's click handler (com.umeng.message.UmengNotificationClickHandler), which
 * can't be had here: the push service calls dealWithCustomAction when a custom-action notification is tapped.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    public void dealWithCustomAction(Context context, UMessage message) {
    }
}
