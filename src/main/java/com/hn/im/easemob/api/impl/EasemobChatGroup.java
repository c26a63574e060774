/*
 * Implements group management by mapping each operation to an HTTP method and a path under
 * chatgroups. Each call goes through EasemobHttp.call, which adds the app token and returns a
 * ResponseWrapper, and sends any BodyWrapper payload as the JSON body. Batch operations join ids
 * or names with commas into a single path segment, and HTTP error statuses come back inside the
 * wrapper rather than being thrown.
 */
package com.hn.im.easemob.api.impl;

import com.hn.im.easemob.api.ChatGroupAPI;
import com.hn.im.easemob.comm.EasemobHttp;
import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 群组管理：/chatgroups
 */
public class EasemobChatGroup implements ChatGroupAPI {

    @Override
    public Object createChatGroup(BodyWrapper payload) {
        return EasemobHttp.call("POST", "chatgroups", payload);
    }

    @Override
    public Object getChatGroupDetails(String[] groupIds) {
        // For example, {"g1","g2"} requests chatgroups/g1,g2, while an empty array requests
        // chatgroups/ itself.
        return EasemobHttp.call("GET", "chatgroups/" + String.join(",", groupIds), null);
    }

    @Override
    public Object modifyChatGroup(String groupId, BodyWrapper payload) {
        return EasemobHttp.call("PUT", "chatgroups/" + groupId, payload);
    }

    @Override
    public Object transferChatGroupOwner(String groupId, BodyWrapper payload) {
        // Uses the same PUT path as modifyChatGroup; only the body, which carries newowner, makes
        // this an ownership transfer.
        return EasemobHttp.call("PUT", "chatgroups/" + groupId, payload);
    }

    @Override
    public Object deleteChatGroup(String groupId) {
        return EasemobHttp.call("DELETE", "chatgroups/" + groupId, null);
    }

    @Override
    public Object mute(String groupId, BodyWrapper payload) {
        return EasemobHttp.call("POST", "chatgroups/" + groupId + "/mute", payload);
    }

    @Override
    public Object removeMute(String groupId, String[] userNames) {
        // Muting is POSTed with a body, but unmuting puts the comma-joined names in the path, e.g.
        // chatgroups/g1/mute/a,b.
        return EasemobHttp.call("DELETE", "chatgroups/" + groupId + "/mute/" + String.join(",", userNames), null);
    }

    @Override
    public Object addSingleUserToChatGroup(String groupId, String userName) {
        // Ids and names are concatenated into the path without URL-encoding.
        return EasemobHttp.call("POST", "chatgroups/" + groupId + "/users/" + userName, null);
    }

    @Override
    public Object addBatchUsersToChatGroup(String groupId, BodyWrapper payload) {
        return EasemobHttp.call("POST", "chatgroups/" + groupId + "/users", payload);
    }

    @Override
    public Object removeSingleUserFromChatGroup(String groupId, String userName) {
        return EasemobHttp.call("DELETE", "chatgroups/" + groupId + "/users/" + userName, null);
    }

    @Override
    public Object removeBatchUsersFromChatGroup(String groupId, String[] userNames) {
        // Same comma-joined form as removeMute, e.g. chatgroups/g1/users/a,b.
        return EasemobHttp.call("DELETE", "chatgroups/" + groupId + "/users/" + String.join(",", userNames), null);
    }
}
