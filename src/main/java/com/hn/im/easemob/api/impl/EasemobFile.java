/*
 * Downloads a chat file through EasemobHttp.download, which returns the raw response stream on
 * success.
 */
package com.hn.im.easemob.api.impl;

import com.hn.im.easemob.api.FileAPI;
import com.hn.im.easemob.comm.EasemobHttp;

/**
 * 聊天文件：/chatfiles
 */
public class EasemobFile implements FileAPI {

    @Override
    public Object downloadFile(String fileUUID, String shareSecret, Boolean isThumbnail) {
        // A null isThumbnail is treated as false, and the secret and thumbnail flag are sent as
        // headers rather than query parameters.
        return EasemobHttp.download("chatfiles/" + fileUUID, "share-secret", shareSecret, "thumbnail", String.valueOf(Boolean.TRUE.equals(isThumbnail)));
    }
}
