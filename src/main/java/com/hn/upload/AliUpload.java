/*
 * Uploads, deletes and signs access to objects in one Aliyun OSS bucket. Settings come either from
 * a Param the caller builds or from the config store under upload.ali or upload.ali-<scene>, and
 * both constructors validate them with checkParam before any call. Every SDK operation goes
 * through call, which opens a fresh OSSClient, runs the operation, rewraps any exception as
 * UploadException and always shuts the client down. Upload methods return only the object key, and
 * callers join it with getFileBaseUrl to form an address.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.internal.OSSUtils;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PolicyConditions;
import com.aliyun.oss.model.PutObjectRequest;
import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;

import lombok.Data;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * 阿里云OSS上传
 */
public class AliUpload extends AbstractFileUpload {

    private static final Log log = LogFactory.get();

    /**
     * Set once by a constructor after checkParam passes, so every method can rely on all five
     * settings being non-null.
     */
    private Param param;

    private static final String CONFIG_KEY = "upload.ali";

    /**
     * 浏览器直传凭证有效期,秒
     */
    private static final long TOKEN_EXPIRE_SECONDS = 30 * 60;

    /**
     * Returns an empty Param; endpoint, accessKey, secretKey, bucket and fileUrl must all be set
     * before it is passed to the constructor, or checkParam throws.
     */
    public static Param createParam() {
        return new AliUpload.Param();
    }

    /**
     * 直接使用传入的参数
     *
     * @param param param
     */
    public AliUpload(Param param) {
        checkParam(param);
        this.param = param;
    }

    /**
     * 按场景读取配置
     * <p>
     * 例如 scene=mars 时读取 upload.ali-mars.endpoint
     *
     * @param scene 场景
     */
    public AliUpload(String scene) {
        // Reading config and then checking it makes a missing key fail here with a ConfigException
        // that names the setting, not later inside an SDK call.
        Param param = getRequestParam(scene);
        checkParam(param);
        this.param = param;
    }

    @Override
    public String getFileBaseUrl() {
        return param.fileUrl;
    }

    /**
     * expireTime is in minutes, so 10 gives now plus 600000 ms. A null value fails on unboxing
     * inside the operation and so comes out as an UploadException.
     */
    @Override
    public String getTempDownUrl(String key, Integer expireTime) {
        // 过期时间由分钟转换为毫秒
        return call("获取文件下载地址失败", ossClient -> ossClient.generatePresignedUrl(param.bucket, key,
                new Date(System.currentTimeMillis() + expireTime * 60 * 1000L)).toString());
    }

    /**
     * 获取token
     *
     * @return 结果
     */
    @Override
    public Object getToken() {
        return getToken(null);
    }

    /**
     * 浏览器直传的签名: 只允许上传到dir下
     *
     * @param dir 目录前缀, 为空时整个bucket
     * @return accessid policy signature dir host expire
     */
    @Override
    public Object getToken(String dir) {
        // A null dir becomes an empty prefix, and a StartWith condition on an empty prefix places
        // no limit on the key.
        String prefix = StrUtil.nullToEmpty(dir);
        return call("获取token失败", ossClient -> {
            // Expiry is kept in milliseconds for the policy Date, for example now + 1800000 ms.
            // The returned expire field divides it back to seconds.
            long expireEndTime = System.currentTimeMillis() + TOKEN_EXPIRE_SECONDS * 1000;
            PolicyConditions policyConditions = new PolicyConditions();
            policyConditions.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, prefix);
            String postPolicy = ossClient.generatePostPolicy(new Date(expireEndTime), policyConditions);

            // LinkedHashMap keeps the keys in the order they are put.
            Map<String, String> token = new LinkedHashMap<>();
            token.put("accessid", param.accessKey);
            // The policy is sent base64-encoded from its UTF-8 bytes, while the signature is
            // computed from the raw policy string.
            token.put("policy", BinaryUtil.toBase64String(postPolicy.getBytes(StandardCharsets.UTF_8)));
            token.put("signature", ossClient.calculatePostSignature(postPolicy));
            token.put("dir", prefix);
            // bucket的访问地址, 与SDK访问bucket时一致
            token.put("host", OSSUtils.determineFinalEndpoint(ossClient.getEndpoint(), param.bucket,
                    ossClient.getClientConfiguration()).toString());
            token.put("expire", String.valueOf(expireEndTime / 1000));
            return token;
        });
    }

    @Override
    public String uploadFile(File file, String objectName) {
        // A null file is rejected before any client is opened.
        AssertUtils.notNull(file, UploadException.exception("阿里云上传文件不能为空"));
        // 文件类型由文件名判断
        ObjectMetadata metadata = new ObjectMetadata();
        // The content type is guessed from the file name's extension and falls back to
        // application/octet-stream when no type is found.
        metadata.setContentType(StrUtil.blankToDefault(FileUtil.getMimeType(file.getName()), "application/octet-stream"));
        return putObject(new PutObjectRequest(param.bucket, objectName, file, metadata));
    }

    @Override
    public String uploadFile(InputStream is, String objectName) {
        AssertUtils.notNull(is, UploadException.exception("阿里云上传文件不能为空"));
        // Unlike the File form, no ObjectMetadata is supplied for a stream.
        return putObject(new PutObjectRequest(param.bucket, objectName, is));
    }

    private String putObject(PutObjectRequest request) {
        // The putObject result is discarded. A failure arrives as UploadException before the log
        // line runs.
        call("上传失败", ossClient -> ossClient.putObject(request));
        log.info("阿里云上传成功 文件路径:{}", request.getKey());
        // Returns the key the caller passed, not a full address.
        return request.getKey();
    }

    @Override
    public void deleteFile(String objectName) {
        // Function must return a value, so the delete lambda returns null.
        call("删除文件失败", ossClient -> {
            ossClient.deleteObject(param.bucket, objectName);
            return null;
        });
    }

    /**
     * 用一个新的 oss client 执行操作后关闭, 失败时抛出带SDK信息的UploadException
     */
    private <T> T call(String failure, Function<OSSClient, T> operation) {
        // A new client for each call means no client is shared or left open, at the cost of
        // building one every time.
        OSSClient ossClient = (OSSClient) new OSSClientBuilder().build(param.endpoint, param.accessKey, param.secretKey);
        try {
            return operation.apply(ossClient);
        } catch (Exception e) {
            // Any exception, including an unchecked one, is replaced by one that carries the step
            // name and only the SDK message text.
            throw new UploadException("阿里云" + failure + " " + e.getMessage());
        } finally {
            // Runs after success and failure alike, so the client never outlives the call.
            ossClient.shutdown();
        }
    }

    /**
     * 请求参数校验
     *
     * @param param
     */
    private void checkParam(Param param) {
        // A null param fails with a plain message. Each missing field fails with a ConfigException
        // that names it, checked in the order endpoint, accessKey, secretKey, bucket, fileUrl.
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(param.endpoint, ConfigException.exception("阿里云存储endpoint未配置"));
        AssertUtils.notNull(param.accessKey, ConfigException.exception("阿里云存储accessKey未配置"));
        AssertUtils.notNull(param.secretKey, ConfigException.exception("阿里云存储secretKey未配置"));
        AssertUtils.notNull(param.bucket, ConfigException.exception("阿里云存储bucketName未配置"));
        AssertUtils.notNull(param.fileUrl, ConfigException.exception("阿里云存储fileUrl未配置"));
    }

    /**
     * 获取配置类
     *
     * @param scene
     * @return com.hn.upload.AliUpload.Param
     */
    private Param getRequestParam(String scene) {
        // A blank or null scene reads the plain upload.ali.* keys.
        String configKey = CONFIG_KEY;
        if (StrUtil.isNotBlank(scene)) {
            // For example, scene "shop" makes the prefix upload.ali-shop, so the bucket key read
            // is upload.ali-shop.bucket.
            configKey = configKey.concat("-").concat(scene);
        }
        Param param = new Param();
        param.setEndpoint(HnConfigUtils.getConfig(configKey.concat(".endpoint")));
        param.setAccessKey(HnConfigUtils.getConfig(configKey.concat(".accessKey")));
        param.setSecretKey(HnConfigUtils.getConfig(configKey.concat(".secretKey")));
        param.setBucket(HnConfigUtils.getConfig(configKey.concat(".bucket")));
        param.setFileUrl(HnConfigUtils.getConfig(configKey.concat(".fileUrl")));
        return param;
    }

    /**
     * 阿里云上传的请求参数
     */
    @Data
    public static class Param {
        /**
         * endpoint：OSS访问域名, 如 https://oss-cn-hangzhou.aliyuncs.com
         */
        private String endpoint;

        /**
         * accessKey & secretKey：表示阿里云的AccessKey ID和AccessKey Secret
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
    }
}
