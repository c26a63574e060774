package com.hn.pay.wxpay.utils;

/**
 * 微信支付http请求代理基类
 */
public abstract class AbstractHttpDelegate {
}
