/*
 * Holds one shared JpushService, built once at class load from the JpushConfig values.
 */
package com.hn.push;

import com.hn.push.jpush.JpushService;
import com.hn.push.jpush.config.JpushConfig;

public class PushUtil {

    static {
        // 极光推送
        try {
            jpushService = new JpushService(JpushConfig.APP_KEY, JpushConfig.MASTER_SECRET, JpushConfig.IS_PRODUCE);
        } catch (Exception e) {
            // If the constructor throws, the error is only printed and jpushService stays null.
            e.printStackTrace();
        }
    }

    public static JpushService jpushService;


}
