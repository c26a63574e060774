/*
 * Stores, deletes and presigns objects in one MinIO bucket through the AbstractFileUpload
 * operations. Settings come either from a caller-built Param or from configuration keys chosen by
 * a scene name, and both constructors validate them before keeping them in the param field that
 * every later method reads. Each operation builds a fresh MinioClient from that param, so no
 * client state is shared between calls, and client failures are rethrown as UploadException.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;

import io.minio.MinioClient;
import io.minio.PutObjectOptions;
import io.minio.errors.InvalidEndpointException;
import io.minio.errors.InvalidPortException;

import lombok.Data;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 上传到Minio - object storage
 */
public class MinioUpload extends AbstractFileUpload {

    private static final Log log = LogFactory.get();

    /**
     * Connection settings fixed at construction and read by every operation; only the constructors
     * assign it.
     */
    private Param param;

    /**
     * Base prefix for configuration keys; a scene is joined to it with a dash before the field
     * name is appended.
     */
    private static final String CONFIG_KEY = "upload.minio";

    /**
     * Gives callers an empty Param to fill in and pass to the Param constructor, which runs the
     * same checks as the scene constructor.
     */
    public static Param createParam() {
        return new MinioUpload.Param();
    }

    /**
     * 直接使用传入的参数
     *
     * @param param param
     */
    public MinioUpload(Param param) {
        checkParam(param);
        this.param = param;
    }

    /**
     * 按场景读取配置
     * <p>
     * 例如 scene=mars 时读取 upload.minio-mars.endpoint
     *
     * @param scene 场景
     */
    public MinioUpload(String scene) {
        Param param = getRequestParam(scene);
        checkParam(param);
        this.param = param;
    }

    @Override
    public String getFileBaseUrl() {
        return param.fileUrl;
    }

    @Override
    public String getTempDownUrl(String objectName, Integer expireTime) {
        MinioClient minioClient = getMinioClient();
        String url = null;
        try {
            // The expiry comes in minutes and MinIO expects seconds, so 30 becomes 1800; a null
            // expireTime fails on unboxing inside the try and surfaces as the same
            // UploadException.
            Integer expTime = expireTime * 60;
            url = minioClient.presignedGetObject(param.bucket, objectName, expTime);
        } catch (Exception e) {
            throw new UploadException("Minio 获取文件下载地址失败");
        }
        return url;
    }

    @Override
    public String uploadFile(File file, String objectName) {
        MinioClient minioClient = getMinioClient();

        String filePath = file.getPath();

        // The finally block closes this stream whether or not the upload succeeds.
        BufferedInputStream  inputStream = FileUtil.getInputStream(file);
        String mimeType = FileUtil.getMimeType(filePath); // 文件类型

        // The file length is passed as the object size, and -1 leaves the part size for the client
        // to work out.
        PutObjectOptions putObjectOptions = new PutObjectOptions(file.length(), -1);
        putObjectOptions.setContentType(mimeType);
        try {
            minioClient.putObject(param.bucket, objectName, inputStream, putObjectOptions);
            log.info("Minio 文件上传成功!");
        } catch (Exception e) {
            throw new UploadException("Minio 上传失败,exception:" + e.getMessage());
        } finally {
            IoUtil.close(inputStream);
        }

        // The returned key is the objectName passed in, not a value read back from MinIO.
        return objectName;
    }

    @Override
    public String uploadFile(InputStream is, String objectName) {
        MinioClient minioClient = getMinioClient();
        try {
            // available() is used as the object size, so the stream must report its full remaining
            // length; the stream is left open for the caller to close.
            PutObjectOptions putObjectOptions = new PutObjectOptions(is.available(), -1);
            minioClient.putObject(param.bucket, objectName, is, putObjectOptions);
            log.info("Minio 文件上传成功!");
        } catch (Exception e) {
            throw new UploadException("Minio 上传失败,exception:" + e.getMessage());
        }
        return objectName;
    }

    @Override
    public void deleteFile(String key) {
        MinioClient minioClient = getMinioClient();
        try {
            minioClient.removeObject(param.bucket, key);
        } catch (Exception e) {
            throw new UploadException("Minio 删除失败:objectName=" + key);
        }
    }


    /**
     * 获取token
     *
     * @return 结果
     */
    @Override
    public Object getToken() {
        // A random UUID serves as the object key, so each call presigns an upload to a new key.
        return getToken(IdUtil.fastUUID());
    }

    /**
     * 获取token
     *
     * @return 结果
     */
    @Override
    public Object getToken(String key) {
        MinioClient minioClient = getMinioClient();
        try {
            // The presigned PUT URL is valid for 24 * 60 * 60 = 86400 seconds, one day; the
            // returned Object is that URL string.
            return minioClient.presignedPutObject(param.bucket, key, 24 * 60 * 60);
        } catch (Exception e) {
            throw new UploadException("Minio 获取token失败 " + e.getMessage());
        }
    }

    // 获取 minio client
    private MinioClient getMinioClient() {
        try {
            // A new client is built on every call, and the endpoint and port errors the
            // constructor declares are mapped to separate messages.
            return new MinioClient(param.endpoint, param.accessKey, param.secretKey);
        } catch (InvalidEndpointException e) {
            throw new UploadException("Minio 存储初始化endpoint失败");
        } catch (InvalidPortException e) {
            throw new UploadException("Minio 存储端口错误");
        }
    }

    /**
     * 请求参数校验
     * @param param
     */
    private void checkParam(Param param) {
        // The whole param is checked first, then each required field with its own configuration
        // error; presignedExpires is not checked.
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(param.endpoint, ConfigException.exception("minio存储endpoint未配置"));
        AssertUtils.notNull(param.accessKey, ConfigException.exception("minio存储accessKey未配置"));
        AssertUtils.notNull(param.secretKey, ConfigException.exception("minio存储secretKey未配置"));
        AssertUtils.notNull(param.bucket,    ConfigException.exception("minio存储bucketName未配置"));
        AssertUtils.notNull(param.fileUrl,   ConfigException.exception("minio存储fileUrl未配置"));
    }

    /**
     * 获取配置类
     * @param scene
     * @return com.hn.upload.MinioUpload.Param
     */
    private Param getRequestParam(String scene) {
        // With scene mars the prefix becomes upload.minio-mars, so the endpoint is read from
        // upload.minio-mars.endpoint; a blank or null scene keeps upload.minio.
        String configKey = CONFIG_KEY;
        if (StrUtil.isNotBlank(scene)) {
            configKey = configKey.concat("-").concat(scene);
        }
        String endpoint = HnConfigUtils.getConfig(configKey.concat(".endpoint"));
        String accessKey = HnConfigUtils.getConfig(configKey.concat(".accessKey"));
        String secretKey = HnConfigUtils.getConfig(configKey.concat(".secretKey"));
        String bucket = HnConfigUtils.getConfig(configKey.concat(".bucket"));
        String fileUrl = HnConfigUtils.getConfig(configKey.concat(".fileUrl"));
        String presignedExpires = HnConfigUtils.getConfig(configKey.concat(".presignedExpires"));

        Param param = new Param();
        param.setEndpoint(endpoint);
        param.setAccessKey(accessKey);
        param.setSecretKey(secretKey);
        param.setBucket(bucket);
        param.setFileUrl(fileUrl);
        param.setPresignedExpires(presignedExpires);
        return param;
    }

    @Data
    public static class Param {
        /**
         * endpoint：表示连接Minio服务的url或者ip地址
         */
        private String endpoint;

        /**
         * accessKey & secretKey：表示Minio的访问Id和访问Key
         */
        private String accessKey;
        private String secretKey;

        /**
         * bucketName：表示要访问存储上的桶名
         */
        private String bucket;

        /**
         * 业务域名访问前缀
         */
        private String fileUrl;

        /**
         * 有效期
         */
        private String presignedExpires;
    }
}
