/*
 * Chat room management for the IM service, mirroring the group operations: bodies are the named
 * BodyWrapper subclasses, and name arrays are sent comma-joined in the path.
 */
package com.hn.im.easemob.api;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 聊天室管理，各方法返回 ResponseWrapper
 */
public interface ChatRoomAPI {

    /** 创建聊天室（ChatRoomBody），data.id 为新聊天室 id */
    Object createChatRoom(BodyWrapper payload);

    /**
     * Fetches a single room.
     */
    Object getChatRoomDetail(String roomId);

    /** 修改聊天室信息（ModifyChatRoomBody） */
    Object modifyChatRoom(String roomId, BodyWrapper payload);

    /**
     * Deletes the whole room.
     */
    Object deleteChatRoom(String roomId);

    Object addSingleUserToChatRoom(String roomId, String userName);

    /** 批量加人（UserNamesBody） */
    Object addBatchUsersToChatRoom(String roomId, BodyWrapper payload);

    Object removeSingleUserFromChatRoom(String roomId, String userName);

    /**
     * Removes all the listed users in a single request.
     */
    Object removeBatchUsersFromChatRoom(String roomId, String[] userNames);
}
