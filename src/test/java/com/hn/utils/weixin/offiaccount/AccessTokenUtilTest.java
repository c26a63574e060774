/*
 * Checks that AccessTokenUtil fetches an official account token from the stub, and that a second
 * call returns the same token with no second request. It also checks how the call fails: a wrong
 * secret surfaces as a WxException carrying WeChat's code, and an empty configured secret as a
 * ConfigException. The settings change partway through, so the steps must run in order.
 */
package com.hn.utils.weixin.offiaccount;

import com.hn.config.exception.ConfigException;
import com.hn.stubs.WeixinStub;
import com.hn.utils.weixin.exception.WxException;
import org.junit.jupiter.api.Test;

import static com.hn.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.*;

/** Official account access token against the api.weixin.qq.com stand-in. */
class AccessTokenUtilTest {

    @Test
    void accessToken() {
        WeixinStub stub = WeixinStub.start();
        stub.apps.put("wx-oa", "so");
        stub.apps.put("wx-oa2", "so2");
        settings("wx.offiAccount.appId", "wx-oa", "wx.offiAccount.appSecret", "so");
        AccessToken.Result result = AccessTokenUtil.accessToken();
        assertTrue(stub.tokens.contains(result.getAccess_token()));
        assertEquals(7200, result.getExpires_in());
        assertEquals(result.getAccess_token(), AccessTokenUtil.accessToken().getAccess_token());
        // Exactly one token request has reached the stub after both calls, so the second
        // accessToken call reused the cached result.
        assertEquals(1, stub.tokenRequests.get());

        settings("wx.offiAccount.appId", "wx-oa2", "wx.offiAccount.appSecret", "wrong");
        // Switching to the second app with the wrong secret causes a fresh request, which the stub
        // answers with 40125.
        assertEquals("[40125]invalid appsecret", assertThrows(WxException.class, AccessTokenUtil::accessToken).getMessage());
        settings("wx.offiAccount.appSecret", "");
        // An empty appSecret is refused as a configuration error rather than as an error from
        // WeChat.
        assertThrows(ConfigException.class, AccessTokenUtil::accessToken);
    }
}
