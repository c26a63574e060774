/*
 * Exception raised when reading Word fails, built from a message only.
 */
package com.hn.poi;

import com.hn.config.exception.HnException;

/**
 * Word读取异常
 */
public class WordException extends HnException {

    public WordException(String message) {
        super(message);
    }
}
