package com.hn.im.easemob.api;

/**
 * 聊天记录，返回 ResponseWrapper
 */
public interface ChatMessageAPI {

    /**
     * 导出聊天记录：entities 为消息
     *
     * @param limit  条数
     * @param cursor 分页游标，首页为空
     * @param query  条件，如 timestamp>1403164734226
     */
    Object exportChatMessages(Long limit, String cursor, String query);
}
