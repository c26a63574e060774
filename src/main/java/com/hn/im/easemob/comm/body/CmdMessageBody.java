/*
 * Command message body: a MessageBody whose msg object has type cmd and carries the action string
 * instead of text.
 */
package com.hn.im.easemob.comm.body;

import cn.hutool.json.JSONObject;

import java.util.Map;

/**
 * 透传消息
 */
public class CmdMessageBody extends MessageBody {

    public CmdMessageBody(String targetType, String[] targets, String from, Map<String, String> ext, String action) {
        super(targetType, targets, from, ext, new JSONObject().set("type", "cmd").set("action", action));
    }
}
