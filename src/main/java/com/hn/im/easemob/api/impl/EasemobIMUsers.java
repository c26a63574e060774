/*
 * Implements user management by mapping each operation to an HTTP method and a path under
 * users/{userName}, delegating to EasemobHttp.call for the token, the JSON body and the
 * ResponseWrapper. Friends live under contacts/users and the blacklist under blocks/users.
 */
package com.hn.im.easemob.api.impl;

import cn.hutool.json.JSONObject;
import com.hn.im.easemob.api.IMUserAPI;
import com.hn.im.easemob.comm.EasemobHttp;
import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 用户管理：/users
 */
public class EasemobIMUsers implements IMUserAPI {

    @Override
    public Object createNewIMUserBatch(BodyWrapper payload) {
        // The payload is posted as is; the IMUserBody fields username, password and nickname form
        // the registration body.
        return EasemobHttp.call("POST", "users", payload);
    }

    @Override
    public Object getIMUserStatus(String userName) {
        return EasemobHttp.call("GET", "users/" + userName + "/status", null);
    }

    @Override
    public Object modifyIMUserNickNameWithAdminToken(String userName, BodyWrapper payload) {
        // Only nickname is copied from the payload into a new body, so any other keys in the
        // payload are never sent.
        return EasemobHttp.call("PUT", "users/" + userName, new JSONObject().set("nickname", payload.get("nickname")));
    }

    @Override
    public Object deleteIMUserByUserName(String userName) {
        return EasemobHttp.call("DELETE", "users/" + userName, null);
    }

    @Override
    public Object disconnectIMUser(String userName) {
        // Forced logout is sent as a GET on the disconnect path, with no body.
        return EasemobHttp.call("GET", "users/" + userName + "/disconnect", null);
    }

    @Override
    public Object addFriendSingle(String userName, String friendName) {
        // Adding a friend needs no body; both names are in the path.
        return EasemobHttp.call("POST", "users/" + userName + "/contacts/users/" + friendName, null);
    }

    @Override
    public Object getFriends(String userName) {
        return EasemobHttp.call("GET", "users/" + userName + "/contacts/users", null);
    }

    @Override
    public Object deleteFriendSingle(String userName, String friendName) {
        return EasemobHttp.call("DELETE", "users/" + userName + "/contacts/users/" + friendName, null);
    }

    @Override
    public Object addToBlackList(String userName, BodyWrapper payload) {
        // The blacklist is added to with a body of user names, but removed from one name at a time
        // in the path.
        return EasemobHttp.call("POST", "users/" + userName + "/blocks/users", payload);
    }

    @Override
    public Object removeFromBlackList(String userName, String blackListName) {
        return EasemobHttp.call("DELETE", "users/" + userName + "/blocks/users/" + blackListName, null);
    }
}
