/*
 * Stand-in for the Xiaomi push SDK's message (com.xiaomi.mipush.sdk.MiPushMessage), which can't be had here.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String messageId;

    private final String content;

    public MiPushMessage(String messageId, String content) {
        this.messageId = messageId;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }
}
