package com.hn.im.easemob.api;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 发送消息，返回 ResponseWrapper
 */
public interface SendMessageAPI {

    /** 发送消息（TextMessageBody、CmdMessageBody） */
    Object sendMessage(BodyWrapper payload);
}
