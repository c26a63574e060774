package com.hn.push.dto;

import lombok.Data;

/**
 * 推送消息对象
 */
@Data
public class PushEntity {
    /** 标题 */
    private String title;
    /** 内容 */
    private String content;
    /** 附加参数json */
    private String paramJson;
}
