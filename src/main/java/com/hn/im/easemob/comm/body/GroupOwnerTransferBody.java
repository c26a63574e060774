/*
 * Body for transferring group ownership. It holds only newowner, which is all that separates it
 * from a group update sent to the same path.
 */
package com.hn.im.easemob.comm.body;

import com.hn.im.easemob.comm.wrapper.BodyWrapper;

/**
 * 转让群主
 */
public class GroupOwnerTransferBody extends BodyWrapper {

    public GroupOwnerTransferBody(String newOwner) {
        set("newowner", newOwner);
    }
}
