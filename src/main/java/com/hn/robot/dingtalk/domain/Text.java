package com.hn.robot.dingtalk.domain;

import lombok.Data;

/**
 * text消息内容
 */
@Data
public class Text {

    /**
     * 消息内容
     */
    private String content;
}
