/*
 * Stand-in for the Umeng push SDK's message (com.umeng.message.entity.UMessage), which can't be had here:
 * the fields this project reads.
 */
package com.umeng.message.entity;

public class UMessage {

    public String message_id;

    public String custom;

    public UMessage(String messageId, String custom) {
        this.message_id = messageId;
        this.custom = custom;
    }
}
