/*
 * Lists the kinds of payment receiver, each mapped to a fixed type string that getType returns.
 * The strings differ from the constant names; for example, MERCHANT maps to MERCHANT_ID.
 */
package com.hn.pay.wxpay.enums;

public enum ReceiverType {
    /**
     * 二级商户的商户号
     */
    MERCHANT("MERCHANT_ID"),
    /**
     * 个人微信号
     */
    WECHATID("PERSONAL_WECHATID"),
    /**
     * 个人openid（扩展属性为直接服务商AppId，由服务商提供）
     */
    OPENID("PERSONAL_OPENID"),
    /**
     * 个人sub_openid（受理模式时填入特约商户appid）
     */
    SUB_OPENID("PERSONAL_SUB_OPENID");

    private final String type;

    ReceiverType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
