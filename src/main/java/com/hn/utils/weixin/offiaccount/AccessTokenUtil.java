/*
 * Gets a WeChat official-account access token for the appid from AccessToken's request parameters.
 * It first looks in a per-appid cache of raw JSON responses. On a miss it calls the token
 * endpoint, parses the reply, checks its error code and caches the reply text.
 */
package com.hn.utils.weixin.offiaccount;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.utils.AssertUtils;
import com.hn.utils.weixin.exception.WxException;

/**
 * 微信-公众号-全局唯一后台接口调用凭据 accessToken
 */
public class AccessTokenUtil {
    private static final Log log = LogFactory.get();
    /**
     * Entries expire 7000 seconds after being put, so each appid's token is reused until 200 s
     * before its 7200 s lifetime, counted from issuance, ends.
     */
    private static TimedCache<String, String> timedCache = CacheUtil.newTimedCache(7000L * DateUnit.SECOND.getMillis());
    private static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/token";

    public static AccessToken.Result accessToken() {
        AccessToken.Param requestParam = AccessToken.getRequestParam();
        String appid = requestParam.getAppid();
        // The cache holds the response string, not the parsed object, so every hit parses the JSON
        // again.
        if (StrUtil.isNotBlank(timedCache.get(appid))) {
            String cacheToken = timedCache.get(appid);
            return JSONUtil.toBean(cacheToken, AccessToken.Result.class);
        }

        String resultStr = HttpUtil.get(ACCESS_TOKEN_URL, requestParam.toMap());
        AccessToken.Result result = JSONUtil.toBean(resultStr, AccessToken.Result.class);
        // 不记录凭据本身, 只记录错误码和错误信息
        log.info("[公众号]获取公众号全局唯一后台接口调用凭据 返回结果:errcode={}, errmsg={}", result.getErrcode(), result.getErrmsg());
        Integer errCode = result.getErrcode();
        // A reply with no errcode field counts as success and is cached straight away.
        if (ObjectUtil.isNull(errCode)) {
            timedCache.put(appid, resultStr);
            return result;
        }
        // Any other errcode must equal the SUCCESS code, or the assertion fails with a WxException
        // carrying that code and errmsg, and nothing is cached.
        AssertUtils.isTrue(AccessToken.ErrCode.SUCCESS.code.equals(errCode), WxException.exception(errCode, result.getErrmsg()));
        timedCache.put(appid, resultStr);
        return result;
    }
}
