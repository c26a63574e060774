/*
 * User management for the IM service: registration, status, nickname, forced logout, friends and
 * blacklist. Each method names one user in the path, and bodies are BodyWrapper instances.
 */
package com.hn.im.easemob.api;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 用户管理，各方法返回 ResponseWrapper
 */
public interface IMUserAPI {

    /** 注册用户（IMUserBody，单个或数组） */
    Object createNewIMUserBatch(BodyWrapper payload);

    /** 在线状态：data 中用户名对应 online 或 offline */
    Object getIMUserStatus(String userName);

    /** 修改昵称（取 payload 中的 nickname） */
    Object modifyIMUserNickNameWithAdminToken(String userName, BodyWrapper payload);

    /**
     * Deletes the user account.
     */
    Object deleteIMUserByUserName(String userName);

    /** 强制下线 */
    Object disconnectIMUser(String userName);

    /**
     * Adds friendName to userName's contacts.
     */
    Object addFriendSingle(String userName, String friendName);

    /** 好友列表：data 为用户名数组 */
    Object getFriends(String userName);

    Object deleteFriendSingle(String userName, String friendName);

    /** 加入黑名单（UserNamesBody） */
    Object addToBlackList(String userName, BodyWrapper payload);

    /**
     * Removes one name from userName's blacklist.
     */
    Object removeFromBlackList(String userName, String blackListName);
}
