/*
 * Exception for push failures, built from a single message string.
 */
package com.hn.push.jpush;

import com.hn.config.exception.HnException;

/**
 * 推送异常
 */
public class PushException extends HnException {

    public PushException(String message) {
        super(message);
    }
}
