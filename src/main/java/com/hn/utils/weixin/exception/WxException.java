/*
 * Exception for WeChat interface errors. exception() puts the error code and message into one
 * text.
 */
package com.hn.utils.weixin.exception;

import com.hn.config.exception.HnException;

/**
 * 微信接口异常
 */
public class WxException extends HnException {

    public WxException(String message) {
        super(message);
    }

    /**
     * 微信接口返回错误
     * @param errcode 错误码
     * @param errmsg 错误信息
     */
    public static WxException exception(Integer errcode, String errmsg) {
        // For example, errcode 5 and errmsg "bad" give "[5]bad", and a null code prints as [null].
        return new WxException("[" + errcode + "]" + errmsg);
    }
}
