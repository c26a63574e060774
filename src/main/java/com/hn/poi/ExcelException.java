/*
 * Exception raised when reading Excel fails, built from a message only.
 */
package com.hn.poi;

import com.hn.config.exception.HnException;

/**
 * Excel读取异常
 */
public class ExcelException extends HnException {

    public ExcelException(String message) {
        super(message);
    }
}
