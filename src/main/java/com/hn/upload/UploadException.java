/*
 * Upload failure exception. exception() builds an instance without throwing it, so it can be
 * passed to AssertUtils as the failure to raise.
 */
package com.hn.upload;

import com.hn.config.exception.HnException;

/**
 * 文件上传异常
 */
public class UploadException extends HnException {

    public UploadException(String message) {
        super(message);
    }

    public static UploadException exception(String message) {
        return new UploadException(message);
    }
}
