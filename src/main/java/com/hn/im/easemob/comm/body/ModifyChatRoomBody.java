/*
 * Body for updating a chat room's name, description and member limit, using the same keys as when
 * a room is created.
 */
package com.hn.im.easemob.comm.body;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 修改聊天室信息
 */
public class ModifyChatRoomBody extends BodyWrapper {

    public ModifyChatRoomBody(String name, String description, Long maxUsers) {
        set("name", name).set("description", description).set("maxusers", maxUsers);
    }
}
