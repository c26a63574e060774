package com.hn.dingtalk.constant;

/**
 * Every field except TOKEN and SUCCESS_CODE is a mutable static that stays null until assigned, so
 * set them before building any request.
 */
public class DingConstant {

    /**
     * 企业corpid 需要修改成自己的
     */
    public static String CORP_ID;
    /**
     * 应用的AppKey 需要修改成自己的
     */
    public static String APPKEY;
    /**
     * 应用的AppSecret 需要修改成自己的
     */
    public static String APPSECRET;
    /**
     * 加密密钥 需要修改成自己的
     */
    public static String ENCODING_AES_KEY;
    /**
     * 自定义token 需要修改成自己的
     */
    public static final String TOKEN = "CALLBACK_TOKEN_PLACEHOLDER";
    /**
     * agent的id 需要修改成自己的
     */
    public static String AGENTID;
    /**
     * 回调域名
     */
    public static String CALLBACK_URL_HOST;
    /**
     * 错误码:0
     */
    public static final Long SUCCESS_CODE = 0L;
}
