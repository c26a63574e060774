/*
 * Stores uploads as files on local disk under savePath and returns the object name unchanged;
 * fileUrl is only handed back as the base URL. Settings come from the caller or from upload.local
 * or upload.local-<scene>, and checkParam checks both for null. Each copy, write and delete goes
 * through resolveFile, which keeps the target inside the save location. Temporary download URLs
 * and tokens throw UploadException.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Data;

/**
 * 本地上传
 */
public class LocalUpload extends AbstractFileUpload {

    private final Param param;

    public static Param createParam() {
        return new Param();
    }

    public LocalUpload(Param param) {
        checkParam(param);

        this.param = param;
    }

    public LocalUpload(String scene) {
        Param param = getRequestParam(scene);
        checkParam(param);
        this.param = param;
    }

    @Override
    public String getFileBaseUrl() {
        return this.param.fileUrl;
    }

    @Override
    public String getTempDownUrl(String key, Integer expireTime) {
        throw new UploadException("本地上传不支持临时下载地址");
    }


    @Override
    public String uploadFile(File file, String objectName) {
        // true lets an existing file at the target be overwritten.
        FileUtil.copy(file, resolveFile(objectName), true);
        return objectName;
    }

    @Override
    public String uploadFile(InputStream is, String objectName) {
        FileUtil.writeFromStream(is, resolveFile(objectName));
        return objectName;
    }

    @Override
    public void deleteFile(String objectName) {
        FileUtil.del(resolveFile(objectName));
    }

    /**
     * savePath and objectName are joined as plain strings, so a savePath without a trailing
     * separator acts as a name prefix: "/data/up" with "a.png" gives /data/upa.png, which is
     * checked against the parent /data. With "/data/up/", the name "../x" normalizes to /data/x,
     * which lies outside /data/up and is rejected. An empty name resolves to the base itself and
     * is rejected too.
     */
    private File resolveFile(String objectName) {
        String savePath = this.param.getSavePath();
        Path base = Paths.get(savePath).toAbsolutePath().normalize();
        boolean isDir = savePath.isEmpty() || savePath.endsWith("/") || savePath.endsWith(File.separator);
        if (!isDir && base.getParent() != null) {
            base = base.getParent();
        }
        Path target = Paths.get(savePath + objectName).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new UploadException("文件路径非法");
        }
        return target.toFile();
    }

    @Override
    public Object getToken() {
        throw new UploadException("本地上传不支持getToken");
    }

    @Override
    public Object getToken(String dir) {
        throw new UploadException("本地上传不支持getToken");
    }

    @Data
    public static class Param {
        private String savePath;
        private String fileUrl;
    }

    private void checkParam(Param param) {
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(param.savePath, ConfigException.exception("本地存储 savePath 未配置"));
        AssertUtils.notNull(param.fileUrl, ConfigException.exception("本地存储 fileUrl 未配置"));

    }


    private static final String CONFIG_KEY = "upload.local";

    private Param getRequestParam(String scene) {
        String configKey = CONFIG_KEY;
        if (StrUtil.isNotBlank(scene)) {
            configKey = configKey.concat("-").concat(scene);
        }

        String savePath = HnConfigUtils.getConfig(configKey.concat(".savePath"));
        String fileUrl = HnConfigUtils.getConfig(configKey.concat(".fileUrl"));

        Param param = new Param();
        // A configured path gets "/" appended, so "/data/up" from config is treated as a
        // directory; null stays null for checkParam's notNull check.
        param.setSavePath(savePath == null ? null : savePath + "/");
        param.setFileUrl(fileUrl);

        return param;
    }
}
