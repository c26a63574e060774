/*
 * Uploads files to, deletes them from and signs private download links for one Qiniu bucket, and
 * hands out upload tokens for it. Settings come from a caller-built Param or from scene-specific
 * configuration keys and are validated before being kept in the param field that every method
 * reads. Both public upload methods read their input fully into a byte array and pass it to the
 * private byte upload, which fetches a fresh token and builds an UploadManager for the configured
 * region on each call. Qiniu exceptions in upload and delete are logged and rethrown as
 * UploadException.
 */
package com.hn.upload;

import cn.hutool.core.exceptions.UtilException;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.google.gson.Gson;
import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.utils.AssertUtils;
import com.qiniu.cdn.CdnManager;
import com.qiniu.cdn.CdnResult;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.util.Auth;
import com.qiniu.util.IOUtils;

import lombok.Data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 七牛云上传
 */
public class QiNiuUpload extends AbstractFileUpload {

    private static final Log log = LogFactory.get();

    /**
     * Set once by a constructor after checkParam; signing, upload and delete read their keys,
     * bucket, region and domain from it.
     */
    private QiNiuUpload.Param param;

    /**
     * Prefix for configuration keys; a non-blank scene is joined with a dash, as
     * upload.qiNiu-mars.
     */
    private static final String CONFIG_KEY = "upload.qiNiu";

    public static QiNiuUpload.Param createParam() {
        return new QiNiuUpload.Param();
    }

    /**
     * 直接使用传入的参数
     *
     * @param param param
     */
    public QiNiuUpload(QiNiuUpload.Param param) {
        checkParam(param);
        this.param = param;
    }

    /**
     * 按场景读取配置
     * <p>
     * 例如 scene=mars 时读取 upload.qiNiu-mars.accessKey
     *
     * @param scene 场景
     */
    public QiNiuUpload(String scene) {
        QiNiuUpload.Param param = getRequestParam(scene);
        checkParam(param);
        this.param = param;
    }

    @Override
    public String getFileBaseUrl() {
        return param.fileUrl;
    }

    @Override
    public String getTempDownUrl(String key, Integer expireTime) {
        String domainOfBucket = param.fileUrl;
        String encodedFileName = null;
        try {
            // URLEncoder writes spaces as plus signs, which are swapped for %20, so a key like a
            // b.png becomes a%20b.png in the URL path.
            encodedFileName = URLEncoder.encode(key, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new UploadException("七牛云存储URLEncoder编码异常");
        }
        String publicUrl = String.format("%s/%s", domainOfBucket, encodedFileName);
        Auth auth = Auth.create(param.accessKey, param.secretKey);
        // 过期时间由分钟转换为秒
        long expireInSeconds = expireTime * 60L;
        // Multiplying by 60L keeps the arithmetic in long, so 30 minutes gives 1800 seconds; a
        // null expireTime throws on unboxing.
        return auth.privateDownloadUrl(publicUrl, expireInSeconds);
    }

    /**
     * 获取token
     *
     * @return 结果
     */
    @Override
    public String getToken() {
        Auth auth = Auth.create(param.accessKey, param.secretKey);
        // The token is signed for the bucket without naming a key.
        return auth.uploadToken(param.bucket);
    }

    /**
     * 获取token
     *
     * @return 结果
     */
    @Override
    public Object getToken(String dir) {
        // Returns the same bucket-level token as getToken(); dir plays no part in it.
        return getToken();
    }

    // 上传文件
    private String uploadFile(byte[] bytes, String key) {
        // An empty array, which also results when reading the source failed, is rejected before
        // any network call.
        if (bytes.length <= 0) {
            AssertUtils.error(UploadException.exception("七牛云获取getBytes失败"));
        }

        //构造一个带指定Region对象的配置类
        Configuration cfg = getConfiguration();
        UploadManager uploadManager = new UploadManager(cfg);

        String upToken = getToken();
        try {
            //byte类型上传
            Response response = uploadManager.put(bytes, key, upToken);
            //解析上传成功的结果
            DefaultPutRet ret = new Gson().fromJson(response.bodyString(), DefaultPutRet.class);
            // The key and hash logged come from the JSON body Qiniu returns for a successful put.
            log.info("七牛云上传成功 文件路径:{} hash:{}", ret.key,  ret.hash);
        } catch (QiniuException ex) {
            // ex.response is null on a network error; the message names the cause either way.
            log.error("七牛云上传失败 文件路径:{} ", ex.getMessage());
            throw new UploadException("七牛云上传失败 " + ex.getMessage());
        }
        // Returns the key passed in rather than ret.key.
        return key;
    }

    @Override
    public String uploadFile(File file, String key) {
        AssertUtils.notNull(file, UploadException.exception("七牛云上传文件不能为空"));
        // Starts empty so that an IOException while reading, which is only printed, leads to the
        // empty-array rejection in the byte upload.
        byte[] bytes = new byte[0];
        // try-with-resources closes the file stream; a null file is refused by the assertion above
        // before this point.
        try (InputStream is = FileUtil.getInputStream(file)) {
            bytes = IOUtils.toByteArray(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uploadFile(bytes, key);
    }

    @Override
    public String uploadFile(InputStream is, String key) {
        AssertUtils.notNull(is, UploadException.exception("七牛云上传文件不能为空"));
        byte[] bytes = new byte[0];
        // Unlike the File variant, the caller's stream is read to its end but not closed here.
        try {
            bytes = IOUtils.toByteArray(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uploadFile(bytes, key);
    }

    @Override
    public void deleteFile(String key) {
        Auth auth = getAuth();
        Configuration cfg = getConfiguration();

        // Delete builds its own Auth and Configuration, so an unknown region fails here as an
        // UploadException too.
        BucketManager bucketManager = new BucketManager(auth, cfg);
        try {
            bucketManager.delete(param.bucket, key);
        } catch (QiniuException ex) {
            //如果遇到异常，说明删除失败
            int code = ex.code();
            String msg = ex.response.toString();
            log.error("七牛云删除文件失败 code:{} msg:{}", code, msg);
            throw new UploadException("七牛云删除文件失败 code:" + code + " msg:" + msg);
        }
    }

    /**
     * 流量查询
     */
    public void getFluxData() {

        // Queries daily CDN flux for a fixed domain list and date range and prints the result or
        // the error response to the console instead of returning it.
        Auth auth = getAuth();
        CdnManager c = new CdnManager(auth);

        //待查询流量的域名列表
        String[] domains = new String[]{"static.demo.example"};
        //起止时间，为 yyyy-mm-dd 格式
        String fromDate = "2020-01-02";
        String toDate = "2020-10-10";
        String granularity = "day";
        try {
            //调用获取流量数据接口
            CdnResult.FluxResult fluxResult = c.getFluxData(domains, fromDate, toDate, granularity);
            //解析返回值
            System.out.println(fluxResult);
        } catch (QiniuException e) {
            //请求失败
            System.err.println(e.response.toString());
        }
    }


    private Auth getAuth() {
        return Auth.create(param.accessKey, param.secretKey);
    }

    /**
     * 构造一个带指定Region对象的配置类 其中使用反射将每个区域码转为Region获取region
     * 华东 华北 华南 北美 新加坡
     *
     * @return
     */
    private Configuration getConfiguration() {
        Region r = new Region();
        try {
             // Calls the Region method whose name equals param.region, so huadong yields
             // Region.huadong(); an unknown name makes ReflectUtil throw UtilException, reported
             // with the list of valid names.
             r = (Region) ReflectUtil.invoke(r, param.region);
        } catch (UtilException e) {
            throw new UploadException("七牛云查询不到此区域 区域参考:华东=huadong 华北=huabei 华南=huanan 北美=beimei 新加坡=xinjiapo ");
        }
        return new Configuration(r);
    }

    /**
     * 请求参数校验
     *
     * @param param
     */
    private void checkParam(QiNiuUpload.Param param) {
        // Each field is checked only for presence; region is required as well because
        // getConfiguration needs it.
        AssertUtils.notNull(param, "param is null");
        AssertUtils.notNull(param.accessKey, ConfigException.exception("七牛云存储accessKey未配置"));
        AssertUtils.notNull(param.secretKey, ConfigException.exception("七牛云存储secretKey未配置"));
        AssertUtils.notNull(param.bucket, ConfigException.exception("七牛云存储bucketName未配置"));
        AssertUtils.notNull(param.fileUrl, ConfigException.exception("七牛云存储fileUrl未配置"));
        AssertUtils.notNull(param.region, ConfigException.exception("七牛云存储区域名称region未配置"));
    }

    /**
     * 获取配置类
     *
     * @param scene
     * @return com.hn.upload.QiNiuUpload.Param
     */
    private QiNiuUpload.Param getRequestParam(String scene) {
        String configKey = CONFIG_KEY;
        if (StrUtil.isNotBlank(scene)) {
            configKey = configKey.concat("-").concat(scene);
        }
        // Each value is read from configKey plus a field suffix, such as upload.qiNiu.accessKey
        // when no scene is given.
        String accessKey = HnConfigUtils.getConfig(configKey.concat(".accessKey"));
        String secretKey = HnConfigUtils.getConfig(configKey.concat(".secretKey"));
        String bucket = HnConfigUtils.getConfig(configKey.concat(".bucket"));
        String fileUrl = HnConfigUtils.getConfig(configKey.concat(".fileUrl"));
        String region = HnConfigUtils.getConfig(configKey.concat(".region"));

        QiNiuUpload.Param param = new QiNiuUpload.Param();
        param.setAccessKey(accessKey);
        param.setSecretKey(secretKey);
        param.setBucket(bucket);
        param.setFileUrl(fileUrl);
        param.setRegion(region);
        return param;
    }

    /**
     * 七牛云上传的请求参数
     */
    @Data
    public static class Param {
        /**
         * accessKey & secretKey：表示七牛的访问Id和访问Key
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
         * 区域 如 huadong huabei huanan beimei xinjiapo
         */
        private String region;

    }
}
