/*
 * Sends a verification code by posting form fields to the provider's single-send endpoint. Access
 * key, secret, sign and template ID come from config, chosen by an optional scene. They sit in one
 * ChuangRuiParam that each send reuses after setting mobile and content. A response code of "0" is
 * logged and returns true; any other code is logged as an error and throws SmsException.
 */
package com.hn.sms.chuangrui;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.sms.Sms;
import com.hn.sms.chuangrui.domain.ChuangRuiParam;
import com.hn.sms.exception.SmsException;
import com.hn.utils.AssertUtils;

/**
 * 创瑞短信服务
 */
public class ChuangRuiSms implements Sms {

    private final static Log log = LogFactory.get();
    /**
     * 创瑞短信接口
     */
    private static final String WEB_URL = "https://api.1cloudsp.com/api/v2/single_send";

    /**
     * 创瑞接口参数
     */
    private ChuangRuiParam param;

    /**
     * 创瑞-config源
     */
    private static final String CONFIG_KEY = "sms.chuangRui";

    /**
     * 根据ChuangRuiParam初始化
     */
    public ChuangRuiSms(ChuangRuiParam param) {
        // Takes a caller-built param as is, skipping the config lookup.
        this.param = param;
    }

    /**
     * 根据场景初始化param
     */
    public ChuangRuiSms(String scene) {
        this.param = getRequestParam(scene);
    }

    /**
     * 发送短信
     */
    @Override
    public boolean send(String phone, String code) {
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(phone, "手机号必填");
        param.setMobile(phone);
        param.setAuthCode(code);
        // HttpUtil posts the map as form parameters; the code reaches the content field already
        // URL-encoded by setAuthCode.
        String result = HttpUtil.post(WEB_URL, param);
        JSONObject jsonObject = JSONUtil.parseObj(result);
        // The method never returns false; a failure throws with the provider's msg text.
        if ("0".equals(jsonObject.getStr("code"))) {
            log.info("创瑞短信返回结果：{}", result);
            return true;
        }
        log.error("创瑞短信返回结果：{}", result);
        throw new SmsException("短信发送失败," + jsonObject.getStr("msg"));
    }

    /**
     * 获取创瑞send对象
     *
     * @param scene 场景
     * @return 请求参数
     */
    private ChuangRuiParam getRequestParam(String scene) {
        // Scene "vip" gives keys like sms.chuangRui-vip.accesskey; a blank or null scene gives
        // sms.chuangRui.accesskey.
        if (StrUtil.isNotBlank(scene)) {
            scene = "-".concat(scene);
        } else {
            scene = "";
        }
        // All four keys are required; a missing one fails here with a ConfigException naming it.
        String accessKey = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".accesskey")), ConfigException.exception("创瑞短信开发key未配置"));
        String secret = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".secret")), ConfigException.exception("创瑞短信开发秘钥未配置"));
        String sign = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".sign")), ConfigException.exception("创瑞短信签名未配置"));
        String templateId = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".templateId")), ConfigException.exception("创瑞短信模板ID未配置"));
        ChuangRuiParam param = new ChuangRuiParam();
        param.setAccessKey(accessKey);
        param.setSecret(secret);
        param.setSign(sign);
        param.setTemplateId(templateId);
        return param;
    }
}
