/*
 * Implements chat room management by mapping each operation to an HTTP method and a path under
 * chatrooms, delegating to EasemobHttp.call for the token, the JSON body and the ResponseWrapper.
 * Batch removal joins names with commas into one path segment, while batch addition sends a
 * UserNamesBody instead.
 */
package com.hn.im.easemob.api.impl;

import com.hn.im.easemob.api.ChatRoomAPI;
import com.hn.im.easemob.comm.EasemobHttp;
import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 聊天室管理：/chatrooms
 */
public class EasemobChatRoom implements ChatRoomAPI {

    @Override
    public Object createChatRoom(BodyWrapper payload) {
        return EasemobHttp.call("POST", "chatrooms", payload);
    }

    @Override
    public Object getChatRoomDetail(String roomId) {
        // A single room id; unlike groups there is no comma-joined multi-fetch.
        return EasemobHttp.call("GET", "chatrooms/" + roomId, null);
    }

    @Override
    public Object modifyChatRoom(String roomId, BodyWrapper payload) {
        return EasemobHttp.call("PUT", "chatrooms/" + roomId, payload);
    }

    @Override
    public Object deleteChatRoom(String roomId) {
        return EasemobHttp.call("DELETE", "chatrooms/" + roomId, null);
    }

    @Override
    public Object addSingleUserToChatRoom(String roomId, String userName) {
        // The user name goes into the path unencoded.
        return EasemobHttp.call("POST", "chatrooms/" + roomId + "/users/" + userName, null);
    }

    @Override
    public Object addBatchUsersToChatRoom(String roomId, BodyWrapper payload) {
        // Batch addition POSTs a body, while single addition POSTs with no body.
        return EasemobHttp.call("POST", "chatrooms/" + roomId + "/users", payload);
    }

    @Override
    public Object removeSingleUserFromChatRoom(String roomId, String userName) {
        return EasemobHttp.call("DELETE", "chatrooms/" + roomId + "/users/" + userName, null);
    }

    @Override
    public Object removeBatchUsersFromChatRoom(String roomId, String[] userNames) {
        // For example, {"a","b"} requests chatrooms/r1/users/a,b.
        return EasemobHttp.call("DELETE", "chatrooms/" + roomId + "/users/" + String.join(",", userNames), null);
    }
}
