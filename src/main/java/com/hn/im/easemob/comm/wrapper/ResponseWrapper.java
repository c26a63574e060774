package com.hn.im.easemob.comm.wrapper;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 环信接口应答
 */
@Data
@AllArgsConstructor
public class ResponseWrapper {
    /** HTTP 状态码 */
    private Integer responseStatus;
    /** 应答内容：JSON（hutool JSON，非 JSON 时为文本）；下载文件成功时为未读的应答流 */
    private Object responseBody;
}
