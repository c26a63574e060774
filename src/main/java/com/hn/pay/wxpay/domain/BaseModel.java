package com.hn.pay.wxpay.domain;

/**
 * 微信支付请求模型基类
 */
public class BaseModel {
}
