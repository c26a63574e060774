/*
 * Fetches and caches the DingTalk access token for an internal app in static fields shared by the
 * whole process. getToken returns the cached token while it has not expired and was obtained for
 * the current DingConstant.APPKEY. Otherwise it calls gettoken with the key and secret and
 * refreshes all three fields together. The method is synchronized so that concurrent callers
 * cannot fetch twice or see half-updated fields.
 */
package com.hn.dingtalk;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.hn.dingtalk.constant.DingConstant;
import com.hn.dingtalk.constant.DingURLConstant;
import com.hn.dingtalk.exception.DingTalkException;
import com.taobao.api.ApiException;

/**
 * 企业内部应用access_token
 */
public class AccessTokenUtil {

    private static String accessToken;
    /**
     * 当前accessToken所属的AppKey,AppKey改变后重新获取
     */
    private static String appKey;
    /**
     * 过期时间(毫秒)
     */
    private static long expireTime;

    /**
     * 获取access_token,用DingConstant.APPKEY、APPSECRET向gettoken获取,过期前缓存
     */
    public static synchronized String getToken() {
        // All conditions must hold for reuse, so a null APPKEY always forces a fetch and a changed
        // APPKEY invalidates the cache even before expiry.
        if (accessToken != null && DingConstant.APPKEY != null && DingConstant.APPKEY.equals(appKey)
                && System.currentTimeMillis() < expireTime) {
            return accessToken;
        }
        DingTalkClient client = new DefaultDingTalkClient(DingURLConstant.URL_GET_TOKKEN);
        OapiGettokenRequest request = new OapiGettokenRequest();
        request.setAppkey(DingConstant.APPKEY);
        request.setAppsecret(DingConstant.APPSECRET);
        request.setHttpMethod("GET");
        try {
            OapiGettokenResponse response = client.execute(request);
            // On a non-success errcode nothing is cached, so the next call tries again.
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("获取access_token异常," + response.getErrmsg());
            }
            accessToken = response.getAccessToken();
            appKey = DingConstant.APPKEY;
            // expires_in is in seconds, so a value of 7200 gives an expiry 7,200,000 ms from now.
            expireTime = System.currentTimeMillis() + response.getExpiresIn() * 1000;
            return accessToken;
        } catch (ApiException e) {
            // SDK transport failures are rethrown as DingTalkException carrying the SDK's error
            // message.
            throw new DingTalkException("获取access_token异常," + e.getErrMsg());
        }
    }
}
