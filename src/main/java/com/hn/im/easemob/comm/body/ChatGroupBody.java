/*
 * JSON body for creating a group. isPublic is stored under the key public and maxUsers under
 * maxusers, and members is sent as an array; set comes from BodyWrapper and returns it for
 * chaining.
 */
package com.hn.im.easemob.comm.body;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 创建群组
 */
public class ChatGroupBody extends BodyWrapper {

    public ChatGroupBody(String groupName, String desc, Boolean isPublic, Long maxUsers, Boolean approval, String owner, String[] members) {
        set("groupname", groupName).set("desc", desc).set("public", isPublic).set("maxusers", maxUsers)
                .set("approval", approval).set("owner", owner).set("members", members);
    }
}
