/*
 * Builds a text-type robot message: callers fill the shared Text returned by text(), and toJsonStr
 * then serializes it with msgtype "text".
 */
package com.hn.robot.dingtalk.domain;

import cn.hutool.json.JSONUtil;

/**
 * text类型消息json实体
 */
public class TextMsg {

    private final Text text = new Text();

    /**
     * 消息内容,设置后随消息发送
     */
    public Text text() {
        return text;
    }

    /**
     * 机器人text消息json: {"msgtype":"text","text":{"content":...}}
     */
    public String toJsonStr() {
        return JSONUtil.createObj().set("msgtype", "text").set("text", text).toString();
    }
}
