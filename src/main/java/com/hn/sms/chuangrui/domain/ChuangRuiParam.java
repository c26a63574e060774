/*
 * Collects the provider's form fields as map entries under the key constants below, each written
 * by one setter; the map itself is what gets posted.
 */
package com.hn.sms.chuangrui.domain;

import cn.hutool.core.util.StrUtil;

import com.hn.sms.exception.SmsException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 创瑞短信发送参数说明类
 */
public class ChuangRuiParam extends HashMap {

    private static final String ACCESS_KEY = "accesskey";

    private static final String SECRET = "secret";

    private static final String SIGN = "sign";

    private static final String TEMPLATE_ID = "templateId";

    private static final String MOBILE = "mobile";

    private static final String CONTENT = "content";

    /**
     * 设置开发key
     */
    public void setAccessKey(String accessKey) {
        super.put(ACCESS_KEY, accessKey);
    }

    /**
     * 设置开发秘钥
     */
    public void setSecret(String secret) {
        super.put(SECRET, secret);
    }

    /**
     * 设置签名
     */
    public void setSign(String sign) {
        super.put(SIGN, sign);
    }

    /**
     * 设置模板ID
     */
    public void setTemplateId(String templateId) {
        super.put(TEMPLATE_ID, templateId);
    }

    /**
     * 设置手机号
     */
    public void setMobile(String mobile) {
        super.put(MOBILE, mobile);
    }

    /**
     * 设置验证码
     */
    public void setAuthCode(String authCode) {
        // A blank code sets no content, so any content from an earlier send on the same map stays
        // in place.
        if (StrUtil.isNotBlank(authCode)) {
            try {
                // Example: "123456" is unchanged, while a space would become "+".
                authCode = URLEncoder.encode(authCode, "utf-8");
                super.put(CONTENT, authCode);
            } catch (UnsupportedEncodingException e) {
                throw new SmsException("【创瑞】短信内容转换异常");
            }
        }
    }
}
