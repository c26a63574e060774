/*
 * Sends JPush notifications to all platforms, either to devices under the given aliases or to
 * devices with the given tags (or every device when no tag is given). Each public send method
 * builds a payload with the matching protected builder, creates a fresh client from the stored key
 * and secret, and returns the client's result text only when it contains "msg_id". Any other
 * outcome, including an exception while sending, is logged and yields an empty string. The stored
 * production flag becomes the APNs production option of every payload.
 */
package com.hn.push.jpush;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.jpush.api.JPushClient;
import cn.jpush.api.push.PushResult;
import cn.jpush.api.push.model.Options;
import cn.jpush.api.push.model.Platform;
import cn.jpush.api.push.model.PushPayload;
import cn.jpush.api.push.model.audience.Audience;
import cn.jpush.api.push.model.notification.AndroidNotification;
import cn.jpush.api.push.model.notification.IosNotification;
import cn.jpush.api.push.model.notification.Notification;

import com.hn.push.dto.PushEntity;

/**
 * 推送消息
 */
public class JpushService {

    /**
     * Credentials and the APNs production flag are fixed at construction and read on every send; a
     * new client is built from them on each call.
     */
    protected String appKey;
    protected String masterSecret;
    protected Boolean isProduct;
    private final static Log log = LogFactory.get();

    public JpushService(String appKey, String masterSecret, Boolean isProduct) {
        this.appKey = appKey;
        this.masterSecret = masterSecret;

        this.isProduct = isProduct;
    }


    /**
     * Pushes to the given aliases. With no aliases the builder throws PushException, which reaches
     * the caller because the payload is built before the try block.
     */
    public String pushMsgSingle(PushEntity pushEntity, String... alias) {
        String resultStr = "";
        JPushClient jpushClient = new JPushClient(masterSecret, appKey);
        PushPayload payload = buildPushObjectSingle(pushEntity, alias);
        try {
            PushResult result = jpushClient.sendPush(payload);
            log.info("个推消息推送结果：" + result);
            String resultText = result.toString();
            // The result text is kept only when it mentions msg_id, taken here as the sign of an
            // accepted push; otherwise the caller gets the empty string, the same value returned
            // after an exception.
            if (resultText.indexOf("msg_id") != -1) {
                resultStr = resultText;
            }

        } catch (Exception e) {
            // Send failures are logged and swallowed, so callers must check for the empty string
            // rather than catch.
            log.error(e);
            log.error("个推消息推送通知异常：" + e.fillInStackTrace());
        }
        return resultStr;
    }


    /**
     * Pushes to the given tags; calling it with no tags targets every device of the app.
     */
    public String pushMsgGroup(PushEntity pushEntity, String... tag) {
        String resultStr = "";
        JPushClient jpushClient = new JPushClient(masterSecret, appKey);
        PushPayload payload = buildPushObjectBatched(pushEntity, tag);
        try {
            PushResult result = jpushClient.sendPush(payload);
            log.info("群推消息推送结果：" + result);
            String resultText = result.toString();
            if (resultText.indexOf("msg_id") != -1) {
                resultStr = resultText;
            }
        } catch (Exception e) {
            log.error(e);
            log.error("群推消息推送通知异常：" + e.fillInStackTrace());
        }
        return resultStr;
    }


    /**
     * 推送
     *
     * @param pushEntity 消息对象
     */
    protected PushPayload buildPushObjectSingle(PushEntity pushEntity, String... alias) {
        // Alias targeting needs at least one alias, so null or zero-length varargs fail here.
        if (alias == null || alias.length == 0) {
            throw new PushException("接收消息人必传");
        }
        // The title is both the visible alert and an extra, while content and paramJson travel
        // only as extras for the app to read. On iOS each push raises the badge by one. No sound
        // is set here, unlike the tag push.
        return PushPayload.newBuilder()
                .setPlatform(Platform.all())
                .setAudience(Audience.alias(alias))
                .setNotification(Notification.newBuilder()
                        .setAlert(pushEntity.getTitle())
                        .addPlatformNotification(AndroidNotification.newBuilder()
                                .addExtra("title", pushEntity.getTitle())
                                .addExtra("content", pushEntity.getContent())
                                .addExtra("paramJson", String.valueOf(pushEntity.getParamJson()))
                                .build()
                        )
                        .addPlatformNotification(IosNotification.newBuilder()
                                .incrBadge(1)
                                .addExtra("title", pushEntity.getTitle())
                                .addExtra("content", pushEntity.getContent())
                                .addExtra("paramJson", String.valueOf(pushEntity.getParamJson()))
                                .build()
                        )
                        .build()
                )
                .setOptions(Options.newBuilder().setApnsProduction(isProduct).build())
                .build();

    }


    /**
     * 推送
     *
     * @param pushEntity 消息对象
     */
    protected PushPayload buildPushObjectBatched(PushEntity pushEntity, String... tag) {
        // Starts from all devices and narrows to tags only when some are given, so
        // pushMsgGroup(entity) with no tags broadcasts to everyone.
        Audience audience = Audience.all();
        if (tag != null && tag.length > 0) {
            audience = Audience.tag(tag);
        }
        // Same payload layout as the alias push, except that the iOS notification also plays the
        // default sound.
        return PushPayload.newBuilder()
                .setPlatform(Platform.all())
                .setAudience(audience)
                .setNotification(Notification.newBuilder()
                        .setAlert(pushEntity.getTitle())
                        .addPlatformNotification(AndroidNotification.newBuilder()
                                .addExtra("title", pushEntity.getTitle())
                                .addExtra("content", pushEntity.getContent())
                                .addExtra("paramJson", String.valueOf(pushEntity.getParamJson()))
                                .build()
                        )
                        .addPlatformNotification(IosNotification.newBuilder()
                                .incrBadge(1)
                                .setSound("default")
                                .addExtra("title", pushEntity.getTitle())
                                .addExtra("content", pushEntity.getContent())
                                .addExtra("paramJson", String.valueOf(pushEntity.getParamJson()))
                                .build()
                        )
                        .build()
                )
                .setOptions(Options.newBuilder().setApnsProduction(isProduct).build())
                .build();

    }

}
