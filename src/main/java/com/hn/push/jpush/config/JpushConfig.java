/*
 * Reads JPush settings under the push.jpush. prefix when the class is initialized and rejects the
 * load if any of the three values is blank. Because the checks run in the static initializer, a
 * missing value makes class initialization fail, so the first use of any field throws instead of
 * seeing null.
 */
package com.hn.push.jpush.config;

import cn.hutool.core.util.StrUtil;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;

import lombok.Data;

/**
 * 极光推送配置
 */
@Data
public class JpushConfig {

    private static final String CONFIG_KEY = "push.jpush.";

    /**
     * 极光推送appKey
     */
    public static String APP_KEY = HnConfigUtils.getConfig(CONFIG_KEY + "appKey");

    /**
     * 极光推送masterSecret
     */
    public static String MASTER_SECRET = HnConfigUtils.getConfig(CONFIG_KEY + "masterSecret");


    /**
     * 是否生产环境
     * <p>
     * true:生产环境
     * false:开发环境
     */
    public static boolean IS_PRODUCE;

    static {
        String isProduceStr = HnConfigUtils.getConfig(CONFIG_KEY + "isProduce");
        // parseBoolean gives true only for "true" in any letter case, so values such as "yes" or
        // "1" pass the blank check below but select development.
        IS_PRODUCE = Boolean.parseBoolean(isProduceStr);

        if (StrUtil.isBlank(APP_KEY)) {
            throw new ConfigException("极光推送APP_KEY未配置");
        }
        if (StrUtil.isBlank(MASTER_SECRET)) {
            throw new ConfigException("极光推送MASTER_SECRET未配置");
        }
        if (StrUtil.isBlank(isProduceStr)) {
            throw new ConfigException("极光推送IS_PRODUCE未配置");
        }
    }
}
