/*
 * Creates IM API implementations by simple class name.
 */
package com.hn.im.easemob.comm;

import cn.hutool.core.util.ReflectUtil;

/**
 * 环信接口实现的工厂
 */
public class EasemobRestAPIFactory {

    /**
     * @param name 实现类名：EasemobIMUsers、EasemobChatMessage、EasemobFile、EasemobSendMessage、EasemobChatGroup、EasemobChatRoom
     * @return com.hn.im.easemob.api.impl 下该名字的实现
     */
    public Object newInstance(String name) {
        // The class is loaded reflectively from the impl package, so an unknown name fails inside
        // ReflectUtil, and callers cast the returned Object to the matching API interface.
        return ReflectUtil.newInstance("com.hn.im.easemob.api.impl." + name);
    }
}
