/*
 * Request body that carries a usernames array under the "usernames" field.
 */
package com.hn.im.easemob.comm.body;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 用户名列表（黑名单、批量加入群组或聊天室）
 */
public class UserNamesBody extends BodyWrapper {

    public UserNamesBody(String[] usernames) {
        set("usernames", usernames);
    }
}
