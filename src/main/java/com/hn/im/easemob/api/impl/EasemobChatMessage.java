/*
 * Exports chat history from chatmessages by building a query-string request for EasemobHttp.
 */
package com.hn.im.easemob.api.impl;

import cn.hutool.core.net.URLEncodeUtil;
import cn.hutool.core.util.StrUtil;
import com.hn.im.easemob.api.ChatMessageAPI;
import com.hn.im.easemob.comm.EasemobHttp;

/**
 * 聊天记录：/chatmessages
 */
public class EasemobChatMessage implements ChatMessageAPI {

    @Override
    public Object exportChatMessages(Long limit, String cursor, String query) {
        // The condition is prefixed with "select * where " and the whole ql value is
        // percent-encoded; the cursor is added only when non-empty, so the first page omits it.
        return EasemobHttp.call("GET", "chatmessages?ql=" + URLEncodeUtil.encodeAll("select * where " + query)
                + "&limit=" + limit + (StrUtil.isEmpty(cursor) ? "" : "&cursor=" + cursor), null);
    }
}
