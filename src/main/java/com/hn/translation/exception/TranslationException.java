/*
 * Checked exception for translation failures, so callers must declare it or catch it.
 */
package com.hn.translation.exception;

/**
 * 翻译异常
 */
public class TranslationException extends Exception {

    public TranslationException(String message) {
        super(message);
    }
}
