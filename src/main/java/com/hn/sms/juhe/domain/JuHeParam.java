/*
 * A HashMap whose setters store values under the request's query parameter names, so the map
 * itself can be passed as the SMS request parameters.
 */
package com.hn.sms.juhe.domain;

import java.util.HashMap;

public class JuHeParam extends HashMap {

    private static final String MOBILE = "mobile";
    private static final String MSG_MOBAN_ID = "tpl_id";
    private static final String AUTH_CODE = "tpl_value";
    private static final String APP_KEY = "key";

    public void setAppKey(String appKey) {
        super.put(APP_KEY, appKey);
    }

    public void setMsgMobanId(String msgMobanId) {
        super.put(MSG_MOBAN_ID, msgMobanId);
    }

    public void setMobile(String mobile) {
        super.put(MOBILE, mobile);
    }

    public void setAuthCode(String authCode) {
        // The code is placed after a fixed prefix that is already percent-encoded.
        authCode = "%23code%23%3D" + authCode;
        super.put(AUTH_CODE, authCode);
    }

}
