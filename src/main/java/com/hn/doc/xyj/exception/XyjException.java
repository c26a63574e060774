/*
 * Exception for document service failures; the static exception factory lets callers write throw
 * XyjException.exception(message).
 */
package com.hn.doc.xyj.exception;

import com.hn.config.exception.HnException;

/**
 * 小幺鸡文档异常
 */
public class XyjException extends HnException {

    public XyjException(String message) {
        super(message);
    }

    public static XyjException exception(String message) {
        return new XyjException(message);
    }
}
