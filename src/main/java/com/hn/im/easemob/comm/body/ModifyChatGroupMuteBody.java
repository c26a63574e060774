/*
 * Body for muting group users: the user names plus mute_duration in milliseconds, e.g. 60000 for
 * one minute.
 */
package com.hn.im.easemob.comm.body;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 群组禁言：用户名与禁言时长（毫秒）
 */
public class ModifyChatGroupMuteBody extends BodyWrapper {

    public ModifyChatGroupMuteBody(String[] usernames, long muteDuration) {
        set("usernames", usernames).set("mute_duration", muteDuration);
    }
}
