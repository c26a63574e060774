/*
 * Sends a text or command message by POSTing the message body to messages.
 */
package com.hn.im.easemob.api.impl;

import com.hn.im.easemob.api.SendMessageAPI;
import com.hn.im.easemob.comm.EasemobHttp;
import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 发送消息：/messages
 */
public class EasemobSendMessage implements SendMessageAPI {

    @Override
    public Object sendMessage(BodyWrapper payload) {
        return EasemobHttp.call("POST", "messages", payload);
    }
}
