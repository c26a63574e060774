/*
 * Process-wide singleton holding the IM app's base URL, client credentials and cached app token.
 * init must run before any request, because EasemobHttp builds every URL from baseUrl and fetches
 * tokens with these credentials. getToken requests a token from the token endpoint without
 * authorization and reuses it until its expiry. Both methods are synchronized on the instance, so
 * a re-init cannot interleave with a token refresh.
 */
package com.hn.im.easemob.comm;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import com.hn.config.HnConfigUtils;
import com.hn.im.easemob.comm.wrapper.ResponseWrapper;
import com.hn.im.easemob.exception.EasemobException;

/**
 * 环信应用的配置与 app token（client_credentials 获取，到期前一直沿用）
 */
public class ClientContext {

    private static final ClientContext INSTANCE = new ClientContext();

    /** https://a1.easemob.com/{orgName}/{appName}/ */
    private String baseUrl;
    private String clientId;
    private String clientSecret;
    private String token;
    /** token 到期时间（毫秒） */
    private long expireTime;

    private ClientContext() {
    }

    public static ClientContext getInstance() {
        return INSTANCE;
    }

    /**
     * 读取配置（HnConfigGenUtils.easemob 写入的 im.easemob.orgName、appName、clientId、clientSecret），丢弃已有的 token
     *
     * @param type 配置来源，只有 FILE：从 HnConfigUtils 读取
     */
    public synchronized ClientContext init(String type) {
        baseUrl = StrUtil.format("https://a1.easemob.com/{}/{}/",
                HnConfigUtils.getConfig("im.easemob.orgName"), HnConfigUtils.getConfig("im.easemob.appName"));
        clientId = HnConfigUtils.getConfig("im.easemob.clientId");
        clientSecret = HnConfigUtils.getConfig("im.easemob.clientSecret");
        // Clearing the token makes the next getToken fetch one with the newly read credentials.
        token = null;
        return this;
    }

    public EasemobRestAPIFactory getAPIFactory() {
        return new EasemobRestAPIFactory();
    }

    String getBaseUrl() {
        return baseUrl;
    }

    /** 当前 app token，没有或已到期时重新获取 */
    synchronized String getToken() {
        if (token == null || System.currentTimeMillis() >= expireTime) {
            JSONObject body = new JSONObject().set("grant_type", "client_credentials")
                    .set("client_id", clientId).set("client_secret", clientSecret);
            // auth is false here, because an authorized request would call getToken again from
            // inside itself.
            ResponseWrapper response = EasemobHttp.execute("POST", "token", body, false);
            // Any non-200 status throws with the response body, and the old token and expiry are
            // left as they were.
            if (response.getResponseStatus() != 200) {
                throw new EasemobException("环信获取token失败：" + response.getResponseBody());
            }
            // The cast relies on a successful token response being a JSON object.
            JSONObject json = (JSONObject) response.getResponseBody();
            token = json.getStr("access_token");
            // expires_in is in seconds, so 3600 gives an expiry 3,600,000 ms from now.
            expireTime = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
        }
        return token;
    }
}
