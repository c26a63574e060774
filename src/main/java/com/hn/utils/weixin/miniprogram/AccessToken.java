/*
 * Result mirrors the fields of an access_token reply, and ErrCode holds the success code 0.
 * Code2Session reuses this enum for its own success code.
 */
package com.hn.utils.weixin.miniprogram;

import lombok.Data;

/**
 * 微信-接口调用凭据 access_token
 */
public class AccessToken {

    /**
     * 获取 access_token 返回结果
     */
    @Data
    public static class Result {
        /** 获取到的凭证 */
        private String access_token;
        /** 凭证有效时间, 单位: 秒 */
        private Integer expires_in;
        /** 错误码 */
        private Integer errcode;
        /** 错误信息 */
        private String errmsg;
    }

    /**
     * 错误码
     */
    public enum ErrCode {
        /** 请求成功 */
        SUCCESS(0);

        /**
         * A public final field that is read directly, since the enum has no getter.
         */
        public final Integer code;

        ErrCode(Integer code) {
            this.code = code;
        }
    }
}
