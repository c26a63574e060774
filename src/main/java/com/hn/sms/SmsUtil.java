package com.hn.sms;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.sms.chuanglan.ChuangLanSms;
import com.hn.sms.chuanglan.domain.ChuangLanParam;
import com.hn.sms.chuangrui.ChuangRuiSms;
import com.hn.sms.chuangrui.domain.ChuangRuiParam;
import com.hn.sms.juhe.JuHeSms;
import com.hn.sms.juhe.domain.JuHeParam;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息工具类
 */
public final class SmsUtil {

    private static final Log log = LogFactory.get();

    private static final SecureRandom RANDOM = new SecureRandom();

    private SmsUtil() {
    }

    /**
     * One instance per platform and scene is kept for the life of the class, so config changed
     * after first use is not picked up.
     */
    private static Map<String, Sms> smsMap = new ConcurrentHashMap<>();

    /**
     * 发送短信
     *
     * @param msgPlatform 短信类型
     * @param phone 手机号码
     * @param code 验证码
     * @return 发送结果
     */
    public static boolean send(MsgPlatform msgPlatform, String phone, String code) {
        // An empty scene selects the default config keys and uses the bare platform name as the
        // cache key.
        return send(msgPlatform, "", phone, code);
    }

    /**
     * 发送短信
     *
     * @param msgPlatform 短信类型
     * @param scene 短信场景
     * @param phone 手机号码
     * @param code 验证码
     * @return 发送结果
     */
    public static boolean send(MsgPlatform msgPlatform, String scene, String phone, String code) {
        String key = msgPlatform.name();
        if (StrUtil.isNotBlank(scene)) {
            // Example: JU_HE with scene "a" gives key "JU_HE:a"; a blank scene leaves "JU_HE".
            key = key.concat(":").concat(scene);
        }

        Sms sms = smsMap.get(key);
        if (sms == null) {
            log.debug("sms is null after new sms");
            // A config error thrown here leaves nothing cached, so the next call tries again.
            sms = msgPlatform.create(scene);
            smsMap.put(key, sms);
        }
        // The cached instance is reused, so its param map keeps fields set by earlier sends; one
        // send at a time per instance, so a concurrent send cannot change its phone or code.
        synchronized (sms) {
            return sms.send(phone, code);
        }
    }

    /**
     * 获取聚合短信实例(默认聚合)
     */
    @Deprecated
    public static Sms juHe() {
        // These factories skip the cache and build a new instance on every call.
        return new JuHeSms("");
    }

    /**
     * 获取聚合短信实例
     */
    @Deprecated
    public static Sms juHe(String scene) {
        return new JuHeSms(scene);
    }

    /**
     * 获取聚合短信实例
     */
    @Deprecated
    public static Sms juHe(JuHeParam juHeParam) {
        return new JuHeSms(juHeParam);
    }

    /**
     * 获取创瑞短信实例(默认创瑞)
     */
    @Deprecated
    public static Sms chuangRui() {
        return new ChuangRuiSms("");
    }

    /**
     * 获取创瑞短信实例
     */
    @Deprecated
    public static Sms chuangRui(String scene) {
        return new ChuangRuiSms(scene);
    }

    /**
     * 获取创瑞短信实例
     */
    @Deprecated
    public static Sms chuangRui(ChuangRuiParam chuangRuiParam) {
        return new ChuangRuiSms(chuangRuiParam);
    }

    /**
     * 获取创蓝短信实例(默认创蓝)
     */
    @Deprecated
    public static Sms chuangLan() {
        return new ChuangLanSms("");
    }

    /**
     * 获取创蓝短信实例
     */
    @Deprecated
    public static Sms chuangLan(String scene) {
        return new ChuangLanSms(scene);
    }

    /**
     * 获取创蓝短信实例
     */
    @Deprecated
    public static Sms chuangLan(ChuangLanParam chuangLanParam) {
        return new ChuangLanSms(chuangLanParam);
    }

    public static String code() {
        return randomNumbers(6);
    }

    public static String code(int length) {
        return randomNumbers(length);
    }

    /**
     * 使用安全随机数生成指定位数的数字验证码
     */
    private static String randomNumbers(int length) {
        // Each digit is drawn from 0-9 on its own, so leading zeros are kept; a length of zero or
        // less gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
