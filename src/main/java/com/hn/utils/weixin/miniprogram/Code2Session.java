package com.hn.utils.weixin.miniprogram;

import lombok.Data;

/**
 * 微信小程序-登录凭证校验 code2Session
 */
public class Code2Session {

    /**
     * 登录凭证校验返回结果
     */
    @Data
    public static class Result {
        /** 用户唯一标识 */
        private String openid;
        /** 会话密钥 */
        private String session_key;
        /** 用户在开放平台的唯一标识符 */
        private String unionid;
        /** 错误码 */
        private Integer errcode;
        /** 错误信息 */
        private String errmsg;
    }

    /**
     * 错误码, 同 access_token 的错误码
     */
    public interface ErrCode {
        /** 请求成功 */
        AccessToken.ErrCode SUCCESS = AccessToken.ErrCode.SUCCESS;
    }
}
