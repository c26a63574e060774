/*
 * JSON body for creating a chat room. desc is stored under description and maxUsers under
 * maxusers, and members is sent as an array.
 */
package com.hn.im.easemob.comm.body;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 创建聊天室
 */
public class ChatRoomBody extends BodyWrapper {

    public ChatRoomBody(String name, String desc, Long maxUsers, String owner, String[] members) {
        set("name", name).set("description", desc).set("maxusers", maxUsers).set("owner", owner).set("members", members);
    }
}
