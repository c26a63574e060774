/*
 * Exception for Easemob interface failures, built from a message only.
 */
package com.hn.im.easemob.exception;

import com.hn.config.exception.HnException;

/**
 * 环信接口异常
 */
public class EasemobException extends HnException {

    public EasemobException(String message) {
        super(message);
    }
}
