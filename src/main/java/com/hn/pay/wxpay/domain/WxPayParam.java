/*
 * Holds the fields of a WeChat Pay order request, with a nested H5 scene description that
 * serializes itself to JSON.
 */
package com.hn.pay.wxpay.domain;

import cn.hutool.json.JSONUtil;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class WxPayParam {
    private String attach;
    private String body;
    private String totalFee;
    private String outTradeNo;
    private String notifyUrl;
    private H5Info h5Info;


    @Data
    public static class H5Info {
        private String type;
        private String app_name;
        private String bundle_id;
        private String package_name;
        private String wap_url;
        private String wap_name;

        /**
         * Stores the enum constant's name, so Wap becomes "Wap"; a null argument stores the text
         * "null".
         */
        public void setType(H5Type type) {
            this.type = String.valueOf(type);
        }

        /**
         * Wraps this object under one key, giving JSON shaped like {"h5_info":{...}}.
         */
        public String toJson() {
            Map<String, Object> map = new HashMap<>(2);
            map.put("h5_info", this);
            return JSONUtil.toJsonStr(map);
        }

        public enum H5Type {
            IOS,
            Android,
            Wap
        }
    }


}
