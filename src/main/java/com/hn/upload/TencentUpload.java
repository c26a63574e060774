/*
 * Tencent Cloud COS counterpart with the same flow. Settings come from a Param or from
 * upload.tencent or upload.tencent-<scene>, and checkParam validates them. Every bucket operation
 * runs through call, which builds a COSClient for the configured region, rewraps failures as
 * UploadException and shuts the client down. getToken is the exception: it asks CosStsClient for
 * temporary credentials straight from the secret pair and never opens a COSClient. Uploads return
 * the object key for use with getFileBaseUrl.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.region.Region;
import com.tencent.cloud.CosStsClient;

import lombok.Data;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * 腾讯云COS上传
 */
public class TencentUpload extends AbstractFileUpload {

    private static final Log log = LogFactory.get();

    /**
     * Set once by a constructor after checkParam passes, so every method can rely on all five
     * settings being non-null.
     */
    private Param param;

    private static final String CONFIG_KEY = "upload.tencent";

    /**
     * 临时密钥有效期,秒
     */
    private static final int TOKEN_EXPIRE_SECONDS = 30 * 60;

    /**
     * 临时密钥允许的操作: 简单上传、表单上传和分块上传
     */
    private static final String[] TOKEN_ACTIONS = {"name/cos:PutObject", "name/cos:PostObject",
            "name/cos:InitiateMultipartUpload", "name/cos:ListMultipartUploads", "name/cos:ListParts",
            "name/cos:UploadPart", "name/cos:CompleteMultipartUpload"};

    /**
     * Returns an empty Param; secretId, secretKey, region, bucket and fileUrl must all be set
     * before it is passed to the constructor, or checkParam throws.
     */
    public static Param createParam() {
        return new TencentUpload.Param();
    }

    /**
     * 直接使用传入的参数
     *
     * @param param param
     */
    public TencentUpload(Param param) {
        checkParam(param);
        this.param = param;
    }

    /**
     * 按场景读取配置
     * <p>
     * 例如 scene=mars 时读取 upload.tencent-mars.secretId
     *
     * @param scene 场景
     */
    public TencentUpload(String scene) {
        Param param = getRequestParam(scene);
        checkParam(param);
        this.param = param;
    }

    @Override
    public String getFileBaseUrl() {
        return param.fileUrl;
    }

    /**
     * expireTime is in minutes, so 30 gives now plus 1800000 ms. A null value fails inside the
     * operation and comes out as an UploadException.
     */
    @Override
    public String getTempDownUrl(String key, Integer expireTime) {
        // 过期时间由分钟转换为毫秒
        return call("获取文件下载地址失败", cosClient -> cosClient.generatePresignedUrl(param.bucket, key,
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
     * 浏览器直传的临时密钥(STS): 只能上传到本bucket的dir下
     *
     * @param dir 目录前缀, 为空时整个bucket
     * @return credentials(tmpSecretId tmpSecretKey sessionToken) startTime expiredTime
     */
    @Override
    public Object getToken(String dir) {
        // The config names the long-term secret pair, the bucket and region, and the 1800-second
        // lifetime of the temporary keys.
        TreeMap<String, Object> config = new TreeMap<>();
        config.put("SecretId", param.secretId);
        config.put("SecretKey", param.secretKey);
        config.put("durationSeconds", TOKEN_EXPIRE_SECONDS);
        config.put("bucket", param.bucket);
        config.put("region", param.region);
        config.put("allowPrefixes", new String[]{StrUtil.nullToEmpty(dir) + "*"});
        // The temporary keys are granted only the simple, form and multipart upload actions listed
        // in TOKEN_ACTIONS.
        config.put("allowActions", TOKEN_ACTIONS);
        try {
            // The credential response is turned into text and parsed again into a hutool
            // JSONObject for the caller.
            return JSONUtil.parseObj(CosStsClient.getCredential(config).toString());
        } catch (Exception e) {
            // Any failure while getting credentials becomes an UploadException that carries the
            // SDK message.
            throw new UploadException("腾讯云获取token失败 " + e.getMessage());
        }
    }

    @Override
    public String uploadFile(File file, String objectName) {
        // A null file is rejected before any client is opened.
        AssertUtils.notNull(file, UploadException.exception("腾讯云上传文件不能为空"));
        // 文件类型由文件名判断
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(StrUtil.blankToDefault(FileUtil.getMimeType(file.getName()), "application/octet-stream"));
        PutObjectRequest request = new PutObjectRequest(param.bucket, objectName, file);
        // The metadata is attached separately because this request form takes only the bucket, key
        // and file.
        request.setMetadata(metadata);
        return putObject(request);
    }

    @Override
    public String uploadFile(InputStream is, String objectName) {
        AssertUtils.notNull(is, UploadException.exception("腾讯云上传文件不能为空"));
        // An empty ObjectMetadata is passed, so no content type is set for a stream.
        return putObject(new PutObjectRequest(param.bucket, objectName, is, new ObjectMetadata()));
    }

    private String putObject(PutObjectRequest request) {
        // The putObject result is discarded. A failure arrives as UploadException before the log
        // line runs.
        call("上传失败", cosClient -> cosClient.putObject(request));
        log.info("腾讯云上传成功 文件路径:{}", request.getKey());
        return request.getKey();
    }

    @Override
    public void deleteFile(String objectName) {
        // Function must return a value, so the delete lambda returns null.
        call("删除文件失败", cosClient -> {
            cosClient.deleteObject(param.bucket, objectName);
            return null;
        });
    }

    /**
     * 用一个新的 cos client 执行操作后关闭, 失败时抛出带SDK信息的UploadException
     */
    private <T> T call(String failure, Function<COSClient, T> operation) {
        // Each call builds its own client from the secret pair and the region setting.
        COSClient cosClient = new COSClient(new BasicCOSCredentials(param.secretId, param.secretKey),
                new ClientConfig(new Region(param.region)));
        try {
            return operation.apply(cosClient);
        } catch (Exception e) {
            throw new UploadException("腾讯云" + failure + " " + e.getMessage());
        } finally {
            // Runs after success and failure alike, so the client never outlives the call.
            cosClient.shutdown();
        }
    }

    /**
     * 请求参数校验
     *
     * @param param
     */
    private void checkParam(Param param) {
        // A null param fails with a plain message. Each missing field fails with a
        // ConfigException, checked in the order secretId, secretKey, region, bucket, fileUrl.
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(param.secretId, ConfigException.exception("腾讯云存储secretId未配置"));
        AssertUtils.notNull(param.secretKey, ConfigException.exception("腾讯云存储secretKey未配置"));
        AssertUtils.notNull(param.region, ConfigException.exception("腾讯云存储region未配置"));
        AssertUtils.notNull(param.bucket, ConfigException.exception("腾讯云存储bucketName未配置"));
        AssertUtils.notNull(param.fileUrl, ConfigException.exception("腾讯云存储fileUrl未配置"));
    }

    /**
     * 获取配置类
     *
     * @param scene
     * @return com.hn.upload.TencentUpload.Param
     */
    private Param getRequestParam(String scene) {
        // A blank or null scene reads the plain upload.tencent.* keys.
        String configKey = CONFIG_KEY;
        if (StrUtil.isNotBlank(scene)) {
            // For example, scene "shop" makes the region key upload.tencent-shop.region.
            configKey = configKey.concat("-").concat(scene);
        }
        Param param = new Param();
        param.setSecretId(HnConfigUtils.getConfig(configKey.concat(".secretId")));
        param.setSecretKey(HnConfigUtils.getConfig(configKey.concat(".secretKey")));
        param.setRegion(HnConfigUtils.getConfig(configKey.concat(".region")));
        param.setBucket(HnConfigUtils.getConfig(configKey.concat(".bucket")));
        param.setFileUrl(HnConfigUtils.getConfig(configKey.concat(".fileUrl")));
        return param;
    }

    /**
     * 腾讯云上传的请求参数
     */
    @Data
    public static class Param {
        /**
         * secretId & secretKey：表示腾讯云的API密钥
         */
        private String secretId;
        private String secretKey;

        /**
         * 地域, 如 ap-guangzhou
         */
        private String region;

        /**
         * bucketName：表示要访问存储上的桶名, 格式 BucketName-APPID
         */
        private String bucket;

        /**
         * 业务域名访问前缀
         */
        private String fileUrl;
    }
}
