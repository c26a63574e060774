/*
 * Sends a verification code by posting a JSON body to the provider's send endpoint. Account,
 * secret and message template come from config, keyed by an optional scene. They are held in one
 * ChuangLanParam that each send reuses, overwriting phone, msg and report before posting. A
 * response code of "0" returns true; any other code throws SmsException.
 */
package com.hn.sms.chuanglan;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.sms.Sms;
import com.hn.sms.chuanglan.domain.ChuangLanParam;
import com.hn.sms.exception.SmsException;
import com.hn.utils.AssertUtils;

/**
 * 创蓝短信服务
 */
public class ChuangLanSms implements Sms {

    private final static Log log = LogFactory.get();

    /** 253短信接口 */
    private static final String API_REQUEST_URL = "https://smssh1.253.com/msg/send/json";

    /** 创蓝接口参数 */
    private ChuangLanParam param;

    /** 253短信-config源 */
    private static final String CONFIG_KEY = "sms.chuangLan";

    /**
     * Uses a caller-built param as is; the config is not read.
     */
    public ChuangLanSms(ChuangLanParam param) {
        this.param = param;
    }

    /**
     * 根据场景初始化param
     *
     * @param scene 场景
     */
    public ChuangLanSms(String scene) {
        this.param = getRequestParam(scene);
    }

    /**
     * Rebuilds the param from config for another scene, dropping the phone and msg set by earlier
     * sends.
     */
    public void scene(String scene) {
        this.param = getRequestParam(scene);
    }

    /**
     * 模板中的 {s6} 会被替换为验证码
     *
     * @param phone 手机号
     * @param code 验证码
     * @return true/false 是否发送成功
     */
    @Override
    public boolean send(String phone, String code) {
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(phone, "手机号必填");
        param.setMobile(phone);
        param.setAuthCode(code);
        param.setReport("true");
        String requestJson = JSONUtil.toJsonStr(param);
        // 日志中不输出密码
        JSONObject logJson = JSONUtil.parseObj(requestJson);
        // Removing it from a reparsed copy keeps the password in requestJson, which is what gets
        // posted.
        logJson.remove("password");
        log.info("创蓝253短信原始请求报文: {}", logJson);
        String response = HttpRequest.post(API_REQUEST_URL)
                .body(requestJson)
                .execute()
				.body();
		log.info("创蓝253短信响应报文: {}", response);
        JSONObject result = JSONUtil.parseObj(response);
        String resultCode = result.getStr("code");
        // The method never returns false: a failure surfaces as SmsException carrying the
        // provider's errorMsg.
        if ("0".equals(resultCode)) {
            return true;
        }
        throw new SmsException("短信发送失败," + result.getStr("errorMsg"));
    }

    /**
     * 获取创蓝send对象
     *
     * @param scene 场景
     * @return 请求参数
     */
    private ChuangLanParam getRequestParam(String scene) {
        // Scene "login" gives keys such as sms.chuangLan-login.apiAccount; a blank or null scene
        // gives sms.chuangLan.apiAccount.
        if (StrUtil.isNotBlank(scene)) {
            scene = "-".concat(scene);
        } else {
            scene = "";
        }
        // Each of the three keys must be set; a missing one fails here with its own
        // ConfigException message.
        String apiAccount = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".apiAccount")), ConfigException.exception("创蓝253账号未配置"));
        String apiSecret = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".apiSecret")), ConfigException.exception("创蓝253密码未配置"));
        String msgModel = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY.concat(scene).concat(".msgModel")), ConfigException.exception("创蓝253消息模板未配置"));
        ChuangLanParam param = new ChuangLanParam();
        param.setApiAccount(apiAccount);
        param.setApiSecret(apiSecret);
        param.setMsgModel(msgModel);
        return param;
    }
}
