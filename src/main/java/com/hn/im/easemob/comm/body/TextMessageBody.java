/*
 * Text message body: a MessageBody whose msg object has type txt and holds the text under its own
 * msg key, so the sent JSON nests msg.msg.
 */
package com.hn.im.easemob.comm.body;

import cn.hutool.json.JSONObject;

import java.util.Map;

/**
 * 文本消息
 */
public class TextMessageBody extends MessageBody {

    public TextMessageBody(String targetType, String[] targets, String from, Map<String, String> ext, String msg) {
        super(targetType, targets, from, ext, new JSONObject().set("type", "txt").set("msg", msg));
    }
}
