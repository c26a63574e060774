/*
 * Body for updating a group's name, description and member limit; unlike ChatGroupBody, the text
 * goes under description rather than desc.
 */
package com.hn.im.easemob.comm.body;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 修改群组信息
 */
public class ModifyChatGroupBody extends BodyWrapper {

    public ModifyChatGroupBody(String groupName, String description, Long maxUsers) {
        set("groupname", groupName).set("description", description).set("maxusers", maxUsers);
    }
}
