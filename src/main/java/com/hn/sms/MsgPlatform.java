/*
 * Each constant builds one provider's Sms implementation for a given scene through create, which
 * SmsUtil calls once per platform-and-scene key before caching the result.
 */
package com.hn.sms;

import com.hn.sms.chuanglan.ChuangLanSms;
import com.hn.sms.chuangrui.ChuangRuiSms;
import com.hn.sms.juhe.JuHeSms;

/**
 * 短信平台枚举
 */
public enum MsgPlatform {

    /** 创瑞 */
    CHUANG_RUI {
        // The scene is passed through unchanged; the Sms class reads its own config for it.
        @Override
        public Sms create(String scene) {
            return new ChuangRuiSms(scene);
        }
    },
    /** 聚合 */
    JU_HE {
        @Override
        public Sms create(String scene) {
            return new JuHeSms(scene);
        }
    },
    /** 创蓝 */
    CHUANG_LAN {
        @Override
        public Sms create(String scene) {
            return new ChuangLanSms(scene);
        }
    };

    /**
     * 根据场景创建短信实现类,场景就是区分多个不同的相同平台
     *
     * @param scene 场景
     * @return 短信实现类
     */
    protected abstract Sms create(String scene);
}
