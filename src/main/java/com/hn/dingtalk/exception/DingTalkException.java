/*
 * Exception for failed DingTalk API calls, such as an access token request.
 */
package com.hn.dingtalk.exception;

import com.hn.config.exception.HnException;

/**
 * 钉钉接口异常
 */
public class DingTalkException extends HnException {

    public DingTalkException(String message) {
        super(message);
    }
}
