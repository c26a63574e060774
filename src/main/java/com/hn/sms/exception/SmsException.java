/*
 * Exception for SMS sending failures, built from a message only.
 */
package com.hn.sms.exception;

import com.hn.config.exception.HnException;

/**
 * 短信发送异常
 */
public class SmsException extends HnException {

    public SmsException(String message) {
        super(message);
    }
}
