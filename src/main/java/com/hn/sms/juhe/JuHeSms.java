/*
 * Sends a verification code by SMS with an HTTP GET whose query parameters are the JuHeParam map,
 * sent to the sms.juhe.url setting or else to the fixed address. The map comes from the caller or
 * is built from the appkey and mobanId settings of a scene. send then writes mobile and code into
 * that same map, logs a copy without the key entry, and reads error_code from the JSON reply. The
 * one map is reused, so each send overwrites the mobile and code of the previous one.
 */
package com.hn.sms.juhe;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.sms.Sms;
import com.hn.sms.exception.SmsException;
import com.hn.sms.juhe.domain.JuHeParam;
import com.hn.utils.AssertUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 短信发送
 */
public class JuHeSms implements Sms {

    private static final Log log = LogFactory.get();

    private static final String REQUEST_URL = "http://203.0.113.10/sms/send";

    private JuHeParam param;

    private static final String CONFIG_KEY = "sms.juhe";

    public JuHeSms(JuHeParam param) {
        this.param = param;
    }

    public JuHeSms(String scene) {
        this.param = getRequestParam(scene);
    }

    @Override
    public boolean send(String phone, String code) {
        AssertUtils.notNull(this.param, "param is null");

        AssertUtils.notNull(phone, "手机号必填");

        this.param.setMobile(phone);
        this.param.setAuthCode(code);
        // 日志中不输出appkey
        Map logParam = new HashMap(this.param);
        logParam.remove("key");
        log.info("聚合短信原始请求报文: {}", JSONUtil.toJsonStr(logParam));
        // The param map is sent as query parameters of a GET request.
        // sms.juhe.url, when set, replaces the fixed address
        String url = StrUtil.blankToDefault(HnConfigUtils.getConfig(CONFIG_KEY.concat(".url")), REQUEST_URL);
        String repStr = HttpUtil.get(url, this.param);
        log.info("聚合短信响应报文 :" + repStr);

        JSONObject repJson = JSONUtil.parseObj(repStr);
        // Only error_code "0" counts as sent; any other value throws SmsException carrying the
        // reply's reason.
        if ("0".equals(repJson.getStr("error_code"))) {
            return true;
        } else {
            throw new SmsException("短信发送失败," + repJson.getStr("reason"));
        }
    }

    private JuHeParam getRequestParam(String scene) {
        if (StrUtil.isNotBlank(scene)) {
            // Scene "login" gives the keys sms.juhe-login.appkey and sms.juhe-login.mobanId; a
            // blank scene gives sms.juhe.appkey and sms.juhe.mobanId.
            scene = "-".concat(scene);
        } else {
            scene = "";
        }
        String appKey = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".appkey")), ConfigException.exception("聚合短信appkey未配置"));
        String msgMobanId = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".mobanId")), ConfigException.exception("聚合短信mobanId未配置"));

        JuHeParam juHeRequest = new JuHeParam();
        juHeRequest.setAppKey(appKey);
        juHeRequest.setMsgMobanId(msgMobanId);

        return juHeRequest;
    }
}
