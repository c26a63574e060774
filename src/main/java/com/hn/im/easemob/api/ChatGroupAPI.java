/*
 * Group management operations for the IM service. Methods that take a body expect the BodyWrapper
 * subclass named in their comment; the others take ids or user names, and the implementation joins
 * arrays with commas into the path.
 */
package com.hn.im.easemob.api;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 群组管理，各方法返回 ResponseWrapper
 */
public interface ChatGroupAPI {

    /** 创建群组（ChatGroupBody），data.groupid 为新群组 id */
    Object createChatGroup(BodyWrapper payload);

    /**
     * Several groups can be fetched in one call because the ids are sent comma-joined.
     */
    Object getChatGroupDetails(String[] groupIds);

    /** 修改群组信息（ModifyChatGroupBody） */
    Object modifyChatGroup(String groupId, BodyWrapper payload);

    /** 转让群主（GroupOwnerTransferBody） */
    Object transferChatGroupOwner(String groupId, BodyWrapper payload);

    /**
     * Deletes the whole group.
     */
    Object deleteChatGroup(String groupId);

    /** 禁言（ModifyChatGroupMuteBody） */
    Object mute(String groupId, BodyWrapper payload);

    /**
     * Unmutes all the listed users in a single request.
     */
    Object removeMute(String groupId, String[] userNames);

    Object addSingleUserToChatGroup(String groupId, String userName);

    /** 批量加人（UserNamesBody） */
    Object addBatchUsersToChatGroup(String groupId, BodyWrapper payload);

    Object removeSingleUserFromChatGroup(String groupId, String userName);

    /**
     * Removes all the listed users in a single request.
     */
    Object removeBatchUsersFromChatGroup(String groupId, String[] userNames);
}
