/*
 * Common shape of every sent message: target_type, the target array, from, ext and msg. Subclasses
 * supply only the msg object, and the class is abstract so that a message without content cannot
 * be built.
 */
package com.hn.im.easemob.comm.body;

import cn.hutool.json.JSONObject;
import com.hn.im.easemob.comm.wrapper.BodyWrapper;

import java.util.Map;

/**
 * 发送消息：目标类型（users、chatgroups、chatrooms）、目标、发送者、扩展字段与消息内容
 */
public abstract class MessageBody extends BodyWrapper {

    protected MessageBody(String targetType, String[] targets, String from, Map<String, String> ext, JSONObject msg) {
        set("target_type", targetType).set("target", targets).set("from", from).set("ext", ext).set("msg", msg);
    }
}
