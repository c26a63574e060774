/*
 * Official-account access_token support built on the mini-program class. It inherits Result and
 * ErrCode, and adds a Param that sends grant_type=client_credential along with the appid and
 * secret. It reads those two values from the config store under wx.offiAccount.
 */
package com.hn.utils.weixin.offiaccount;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;
import com.hn.utils.weixin.miniprogram.WxMiniProgram;

import java.util.Map;

/**
 * 微信-公众号-全局唯一后台接口调用凭据 accessToken
 * 返回结果 Result 与错误码 ErrCode 同小程序的 access_token
 */
public class AccessToken extends com.hn.utils.weixin.miniprogram.AccessToken {

    private static final String CONFIG_KEY = "wx.offiAccount";

    /**
     * 公众号的 appid 和 secret 同小程序, 请求时另加 grant_type
     */
    public static class Param extends WxMiniProgram.Param {
        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> paramMap = super.toMap();

            paramMap.put("grant_type", "client_credential");

            return paramMap;
        }
    }

    /**
     * 从配置读取公众号 appId 和 appSecret
     */
    public static Param getRequestParam() {
        // AssertUtils.notNull returns the checked value, so a missing appId or appSecret stops
        // here with a ConfigException before any Param is built.
        String appId = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(".appId")), ConfigException.exception("公众号appId未配置"));
        String appSecret = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(".appSecret")), ConfigException.exception("公众号appSecret未配置"));

        Param param = new Param();
        param.setAppid(appId);
        param.setSecret(appSecret);

        return param;
    }
}
