package com.hn.upload;

import java.io.File;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传
 */
public interface FileUpload {

    /**
     * 获取文件基础路劲
     *
     * @return
     */
    String getFileBaseUrl();

    /**
     * 获取文件下载地址
     *
     * @param key        文件rul
     * @param expireTime 有效时间,秒
     * @return
     */
    String getTempDownUrl(String key, Integer expireTime);

    /**
     * 获取token
     *
     * @return
     */
    Object getToken();

    /**
     * 获取token
     *
     * @return
     */
    Object getToken(String dir);

    /**
     * 上传文件
     *
     * @param file
     * @return 文件名称
     */
    String uploadFile(MultipartFile file);

    /**
     * 上传文件
     *
     * @param file
     * @return 文件名称
     */
    String uploadFile(File file);

    /**
     * 上传文件
     *
     * @param filePath
     * @return 文件名称
     */
    String uploadFile(String filePath);


    /**
     * 上传文件
     *
     * @param file
     * @return 文件名称
     */
    String uploadFile(MultipartFile file, String objectName);

    /**
     * 上传文件
     *
     * @param file
     * @return 文件名称
     */
    String uploadFile(File file, String objectName);

    /**
     * 上传文件
     *
     * @param filePath
     * @param objectName
     * @return
     */
    String uploadFile(String filePath, String objectName);

    /**
     * 上传文件
     *
     * @param is
     * @return 文件名称
     */
    String uploadFile(InputStream is, String objectName);

    /**
     * 删除文件
     *
     * @param objectName
     */
    void deleteFile(String objectName);
}
