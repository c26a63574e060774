/*
 * Body for registering an IM user with username, password and nickname;
 * modifyIMUserNickNameWithAdminToken reads the same nickname key.
 */
package com.hn.im.easemob.comm.body;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 用户：用户名、密码、昵称
 */
public class IMUserBody extends BodyWrapper {

    public IMUserBody(String username, String password, String nickname) {
        set("username", username).set("password", password).set("nickname", nickname);
    }
}
