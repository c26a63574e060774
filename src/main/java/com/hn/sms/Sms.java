package com.hn.sms;

/**
 * 短信接口
 */
public interface Sms {

    /**
     * 发送短信
     *
     * @param phone 手机号
     * @param code 验证码
     * @return 是否发送成功
     */
    boolean send(String phone, String code);
}
