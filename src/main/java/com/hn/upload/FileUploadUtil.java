package com.hn.upload;

import cn.hutool.core.util.StrUtil;

import com.hn.utils.AssertUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.multipart.MultipartFile;

/**
 * UploadUtil
 */
public class FileUploadUtil {

    /**
     * 获取文件基础路劲
     *
     * @param platform
     * @return
     */
    public static String getFileBaseUrl(UploadPlatform platform) {
        // Non-scene methods pass scene null, which reaches the same cached instance as
        // getFileUpload(platform).
        return getFileBaseUrlByScene(platform, null);
    }

    /**
     * 获取文件下载地址
     *
     * @param key
     * @param expireTime
     * @return
     */
    public static String getTempDownUrl(UploadPlatform platform, String key, Integer expireTime) {
        return getTempDownUrlByScene(platform, null, key, expireTime);
    }

    /**
     * 获取token
     *
     * @param platform
     * @return
     */
    public static Object getToken(UploadPlatform platform) {
        return getToken(platform, null);
    }

    /**
     * 获取token
     *
     * @param platform
     * @param key
     * @return
     */
    public static Object getToken(UploadPlatform platform, String key) {
        // Uses the default scene; key is passed on as the dir argument of getToken(String).
        return getFileUpload(platform, null).getToken(key);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param file
     * @param objectName
     * @return
     */
    public static String uploadFile(UploadPlatform platform, MultipartFile file, String objectName) {
        return uploadFileByScene(platform, null, file, objectName);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param file
     * @param objectName
     * @return
     */
    public static String uploadFile(UploadPlatform platform, File file, String objectName) {
        return uploadFileByScene(platform, null, file, objectName);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param file
     * @return
     */
    public static String uploadFile(UploadPlatform platform, File file) {
        return uploadFileByScene(platform, null, file);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param inputStream
     * @param objectName
     * @return
     */
    public static String uploadFile(UploadPlatform platform, InputStream inputStream, String objectName) {
        return uploadFileByScene(platform, null, inputStream, objectName);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param filePath
     * @param objectName
     * @return
     */
    public static String uploadFile(UploadPlatform platform, String filePath, String objectName) {
        return uploadFileByScene(platform, null, filePath, objectName);
    }

    /**
     * 删除文件
     *
     * @param platform
     * @param key
     */
    public static void deleteFile(UploadPlatform platform, String key) {
        deleteFileByScene(platform, null, key);
    }


    /************************************************************************
     * 	以下是场景方法
     ************************************************************************/



    /**
     * 获取文件基础路劲
     *
     * @param platform
     * @return
     */
    public static String getFileBaseUrlByScene(UploadPlatform platform, String scene) {
        // Scene methods select a separately configured instance per scene, each cached under its
        // own key.
        return getFileUpload(platform, scene).getFileBaseUrl();
    }

    /**
     * 获取文件下载地址
     *
     * @param key
     * @param expireTime
     * @return
     */
    public static String getTempDownUrlByScene(UploadPlatform platform, String scene, String key, Integer expireTime) {
        return getFileUpload(platform, scene).getTempDownUrl(key, expireTime);
    }

    /**
     * 获取token
     *
     * @param platform
     * @return
     */
    public static Object getTokenByScene(UploadPlatform platform, String scene) {
        return getFileUpload(platform, scene).getToken();
    }

    /**
     * 获取token
     *
     * @param platform
     * @return
     */
    public static Object getTokenByScene(UploadPlatform platform, String scene, String dir) {
        return getFileUpload(platform, scene).getToken(dir);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param file
     * @param objectName
     * @return
     */
    public static String uploadFileByScene(UploadPlatform platform, String scene, MultipartFile file, String objectName) {
        return getFileUpload(platform, scene).uploadFile(file, objectName);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param inputStream
     * @param objectName
     * @return
     */
    public static String uploadFileByScene(UploadPlatform platform, String scene, InputStream inputStream, String objectName) {
        return getFileUpload(platform, scene).uploadFile(inputStream, objectName);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param file
     * @param objectName
     * @return
     */
    public static String uploadFileByScene(UploadPlatform platform, String scene, File file, String objectName) {
        return getFileUpload(platform, scene).uploadFile(file, objectName);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param file
     * @return
     */
    public static String uploadFileByScene(UploadPlatform platform, String scene, File file) {
        return getFileUpload(platform, scene).uploadFile(file);
    }

    /**
     * 上传文件
     *
     * @param platform
     * @param filePath
     * @param objectName
     * @return
     */
    public static String uploadFileByScene(UploadPlatform platform, String scene, String filePath, String objectName) {
        return getFileUpload(platform, scene).uploadFile(filePath, objectName);
    }

    /**
     * 删除文件
     *
     * @param platform
     * @param key
     */
    public static void deleteFileByScene(UploadPlatform platform, String scene, String key) {
        getFileUpload(platform, scene).deleteFile(key);
    }

    private FileUploadUtil() {
    }

    /**
     * One instance per platform and scene, created on first use and kept for the life of the
     * class. Later config changes are not re-read. Concurrent first calls may each create one;
     * the last is kept.
     */
    private static Map<String, FileUpload> fileUploadMap = new ConcurrentHashMap<>();

    public static FileUpload getFileUpload(UploadPlatform platform) {
        // Same as scene null: a blank scene adds nothing to the cache key.
        return getFileUpload(platform, "");
    }


    public static FileUpload getFileUpload(UploadPlatform platform, String scene) {

        // For a platform constant X the key is "X", or "X:img" for scene "img". Null, "" and blank
        // scenes share key "X".
        String key = platform.name();
        if (StrUtil.isNotBlank(scene)) {
            key = key.concat(":").concat(scene);
        }

        FileUpload fileUpload = fileUploadMap.get(key);
        if (fileUpload == null) {
            fileUpload = platform.create(scene);
            // Checked with AssertUtils.notNull before it is cached.
            AssertUtils.notNull(fileUpload, "暂不支持此平台");

            fileUploadMap.put(key, fileUpload);
        }

        return fileUpload;
    }
}
