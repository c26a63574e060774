/*
 * Holds the six string fields of a red packet query request. Instances are only made through the
 * nested builder, whose setters are chained and whose build method passes the collected values to
 * the private constructor. After that, the fields are read through getters only, since the class
 * has no setters.
 */
package com.hn.pay.wxpay.domain;

/**
 * description : 微信红包查询
 */
public class GetHbInfoModel extends BaseModel {
    private String nonce_str;
    private String sign;
    private String mch_billno;
    private String mch_id;
    private String appid;
    private String bill_type;

    /**
     * Each call returns a fresh builder with every field null, so builders are not shared between
     * requests.
     */
    public static GetHbInfoModelBuilder builder(){
        return new GetHbInfoModelBuilder();
    }

    public static  class GetHbInfoModelBuilder {
        private String nonce_str;
        private String sign;
        private String mch_billno;
        private String mch_id;
        private String appid;
        private String bill_type;

        /**
         * The constructor is package-private, so code outside this package must obtain a builder
         * through builder().
         */
        GetHbInfoModelBuilder() {
        }

        /**
         * Each setter returns the same builder for chaining. Setting a field twice keeps the last
         * value.
         */
        public GetHbInfoModelBuilder nonce_str(String nonce_str) {
            this.nonce_str = nonce_str;
            return this;
        }

        public GetHbInfoModelBuilder sign(String sign) {
            this.sign = sign;
            return this;
        }

        public GetHbInfoModelBuilder mch_billno(String mch_billno) {
            this.mch_billno = mch_billno;
            return this;
        }

        public GetHbInfoModelBuilder mch_id(String mch_id) {
            this.mch_id = mch_id;
            return this;
        }

        public GetHbInfoModelBuilder appid(String appid) {
            this.appid = appid;
            return this;
        }

        public GetHbInfoModelBuilder bill_type(String bill_type) {
            this.bill_type = bill_type;
            return this;
        }

        /**
         * Passes the current values in the constructor's parameter order. Any field never set
         * stays null. The builder stays usable, and later setter calls do not change a model
         * already built.
         */
        public GetHbInfoModel build() {
            return new GetHbInfoModel(nonce_str, sign, mch_billno, mch_id, appid, bill_type);
        }

        /**
         * Prints all six values, including the sign.
         */
        public String toString() {
            return "GetHbInfoModel.GetHbInfoModelBuilder(nonce_str=" + this.nonce_str + ", sign=" + this.sign + ", mch_billno=" + this.mch_billno + ", mch_id=" + this.mch_id + ", appid=" + this.appid + ", bill_type=" + this.bill_type + ")";
        }
    }

    /**
     * Private, so build() is the only way in. The parameter order must stay aligned with the call
     * in build().
     */
    private GetHbInfoModel(String nonce_str, String sign, String mch_billno, String mch_id, String appid, String bill_type) {
        this.nonce_str = nonce_str;
        this.sign = sign;
        this.mch_billno = mch_billno;
        this.mch_id = mch_id;
        this.appid = appid;
        this.bill_type = bill_type;
    }

    public String getNonce_str() {
        return nonce_str;
    }

    public String getSign() {
        return sign;
    }

    public String getMch_billno() {
        return mch_billno;
    }

    public String getMch_id() {
        return mch_id;
    }

    public String getAppid() {
        return appid;
    }

    public String getBill_type() {
        return bill_type;
    }
}
