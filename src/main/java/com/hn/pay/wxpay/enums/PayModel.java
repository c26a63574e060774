/*
 * Enumerates two pay models; each carries a string equal to its own constant name, which
 * getPayModel returns.
 */
package com.hn.pay.wxpay.enums;

public enum PayModel {
    BUSINESS_MODEL("BUSINESS_MODEL"),
    SERVICE_MODE("SERVICE_MODE");

    private final String payModel;

    PayModel(String payModel) {
        this.payModel = payModel;
    }

    public String getPayModel() {
        return this.payModel;
    }
}
