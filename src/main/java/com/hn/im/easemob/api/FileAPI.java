package com.hn.im.easemob.api;

/**
 * 聊天文件，返回 ResponseWrapper
 */
public interface FileAPI {

    /** 下载文件：成功时应答内容为文件的应答流 */
    Object downloadFile(String fileUUID, String shareSecret, Boolean isThumbnail);
}
