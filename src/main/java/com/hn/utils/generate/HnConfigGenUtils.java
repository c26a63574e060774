/*
 * Writes service configuration entries as name, key and value, either as rows of the hn_config
 * table or into a map the caller supplies. The init factories choose the target: the database
 * forms create the table with a unique config_key when it is absent, while the map form leaves db
 * null, so each insert goes to the map. scene sets a suffix that every service method except jpush
 * and dingRobot appends to its key prefix; each service method writes one entry per parameter
 * through insert and returns this for chaining. Keys are built when a service method runs, so
 * scene must be called before the methods it should affect. A database insert that fails falls
 * back to updating the row with the same key.
 */
package com.hn.utils.generate;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.DbRuntimeException;
import cn.hutool.db.Entity;
import cn.hutool.db.ds.simple.SimpleDataSource;
import cn.hutool.db.sql.SqlExecutor;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.upload.AliUpload;
import com.hn.upload.LocalUpload;
import com.hn.upload.MinioUpload;
import com.hn.upload.QiNiuUpload;
import com.hn.upload.TencentUpload;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 描述：将各服务的配置参数写入 hn_config 表或 Map
 */
public class HnConfigGenUtils {

    private static final Log log = LogFactory.get();

    /**
     * One name shared by the existence check, the table DDL, each insert and the update's where
     * clause.
     */
    private static final String CONFIG_TABLE = "hn_config";

    /**
     * Null when built from a map; insert uses that null to choose the map as target.
     */
    private Db db;

    /**
     * Set only by the map constructor, so getMap returns null for database-backed instances.
     */
    private Map<String, String> map;

    /**
     * A blank or null scene adds no suffix to keys.
     */
    private String scene;

    private HnConfigGenUtils() {
    }

    private HnConfigGenUtils(String url, String user, String pass) {
        // Hutool's SimpleDataSource opens connections from the URL and credentials given here.
        DataSource ds = new SimpleDataSource(url, user, pass);
        genHnConfig(ds);
    }

    private HnConfigGenUtils(DataSource ds) {
        genHnConfig(ds);
    }

    private HnConfigGenUtils(Map<String, String> map) {
        this.map = map;
    }

    /**
     * Checks whether the table exists, and if not opens a connection, creates the table and adds a
     * unique index on config_key; that index is what makes a second insert of a key fail, so
     * insert switches to an update.
     */
    private void genHnConfig(DataSource ds) {

        db = Db.use(ds);

        Connection conn = null;
        try {
            // The result is the first value returned, a table name or null; the equals check keeps
            // a different table that merely matches the LIKE pattern from counting.
            String result = db.queryString("show tables like '" + CONFIG_TABLE + "'", new Object[0]);
            if (CONFIG_TABLE.equals(result)) {
                log.info("数据表已存在：{}", result);
                // The finally block still runs on this return, with conn still null.
                return;
            }
            try {
                conn = db.getConnection();
            } catch (SQLException e) {
                // Only the message is kept here; the outer catch wraps this new exception.
                throw new SQLException("sql连接失败");
            }
            int count = SqlExecutor
                    .execute(conn, "CREATE TABLE if not EXISTS `" + CONFIG_TABLE + "` (" +
                                    "  `config_id` int(5) NOT NULL AUTO_INCREMENT COMMENT '参数主键'," +
                                    "  `config_name` varchar(100) DEFAULT '' COMMENT '参数名称'," +
                                    "  `config_key` varchar(100) DEFAULT '' COMMENT '参数键名'," +
                                    "  `config_value` varchar(100) DEFAULT '' COMMENT '参数键值'," +
                                    "  `create_by` varchar(64) DEFAULT '' COMMENT '创建者'," +
                                    "  `create_time` datetime DEFAULT NULL COMMENT '创建时间'," +
                                    "  `update_by` varchar(64) DEFAULT '' COMMENT '更新者'," +
                                    "  `update_time` datetime DEFAULT NULL COMMENT '更新时间'," +
                                    "" +
                                    "  PRIMARY KEY (`config_id`)" +
                                    ") ENGINE=InnoDB AUTO_INCREMENT=110 DEFAULT CHARSET=utf8mb4 COMMENT='参数配置表'",
                            new Object[0]);
            log.info("影响行数：{}", count);
            // Runs only when the table was just created, so an existing table keeps whatever
            // indexes it already has.
            SqlExecutor.execute(conn, "ALTER TABLE " + CONFIG_TABLE + " ADD unique(config_key)",
                    new Object[0]);
        } catch (SQLException e) {
            // Any SQLException from this block is thrown, so init returns no instance.
            throw new DbRuntimeException(e);
        } finally {
            // Releases the connection opened above on every path, including the thrown ones.
            db.closeConnection(conn);
        }
    }

    public static HnConfigGenUtils init(Map<String, String> map) {
        // Entries are put into this map, and the same map is what getMap returns.
        return new HnConfigGenUtils(map);
    }

    public static HnConfigGenUtils init(String url, String user, String pass) {
        return new HnConfigGenUtils(url, user, pass);
    }

    public static HnConfigGenUtils init(DataSource ds) {
        return new HnConfigGenUtils(ds);
    }


    /**
     * 场景
     *
     * @param scene
     * @return
     */
    public HnConfigGenUtils scene(String scene) {
        // Affects only keys built after this call; with scene "a", chuangLan writes
        // sms.chuangLan-a.apiAccount and so on.
        this.scene = scene;
        return this;
    }

    /**
     * 创蓝短信
     *
     * @param apiAccount
     * @param apiSecret
     * @param msgModel
     * @return
     */
    public HnConfigGenUtils chuangLan(String apiAccount, String apiSecret, String msgModel) {
        // key 是否有场景
        String configKey = getSceneConfigKey("sms.chuangLan");
        // With no scene the three keys are sms.chuangLan.apiAccount, sms.chuangLan.apiSecret and
        // sms.chuangLan.msgModel.
        insert("【创蓝253】账号", configKey.concat(".apiAccount"), apiAccount);
        insert("【创蓝253】密码", configKey.concat(".apiSecret"), apiSecret);
        insert("【创蓝253】消息模板", configKey.concat(".msgModel"), msgModel);
        return this;
    }

    /**
     * 创瑞短信
     * @param accesskey
     * @param secret
     * @param sign
     * @param templateId
     * @return
     */
    public HnConfigGenUtils chuangRui(String accesskey, String secret, String sign, String templateId) {
        // key 是否有场景
        String configKey = getSceneConfigKey("sms.chuangRui");
        insert("【创瑞短信】开发key", configKey.concat(".accesskey"), accesskey);
        insert("【创瑞短信】开发秘钥", configKey.concat(".secret"), secret);
        insert("【创瑞短信】签名", configKey.concat(".sign"), sign);
        insert("【创瑞短信】模板id", configKey.concat(".templateId"), templateId);
        return this;
    }

    /**
     * 聚合短信
     *
     * @param appkey
     * @param mobanId
     * @return
     */
    public HnConfigGenUtils juHe(String appkey, String mobanId) {
        // key 是否有场景
        String configKey = getSceneConfigKey("sms.juhe");
        insert("【聚合短信】appkey", configKey.concat(".appkey"), appkey);
        insert("【聚合短信】模板ID", configKey.concat(".mobanId"), mobanId);
        return this;
    }

    /**
     * 极光
     *
     * @param appkey
     * @param masterSecret
     * @param isProduce
     * @return
     */
    public HnConfigGenUtils jpush(String appkey, String masterSecret, boolean isProduce) {
        // The keys are fixed, so the scene has no effect on this method.
        insert("【极光推送】appKey", "push.jpush.appKey", appkey);
        insert("【极光推送】masterSecret", "push.jpush.masterSecret", masterSecret);
        // The flag is stored as the text "true" or "false".
        insert("【极光推送】isProduce", "push.jpush.isProduce", String.valueOf(isProduce));
        return this;
    }

    /**
     * Easemob 环信
     *
     * @param projectId
     * @param orgName
     * @param appName
     * @param clientId
     * @param clientSecret
     * @return
     */
    public HnConfigGenUtils easemob(String projectId, String orgName, String appName, String clientId, String clientSecret) {
        String configKey = getSceneConfigKey("im.easemob");
        insert("【环信】projectId", configKey.concat(".projectId"), projectId);
        insert("【环信】Orgname", configKey.concat(".orgName"), orgName);
        insert("【环信】appName", configKey.concat(".appName"), appName);
        insert("【环信】Client ID", configKey.concat(".clientId"), clientId);
        insert("【环信】Client Secret", configKey.concat(".clientSecret"), clientSecret);
        return this;
    }

    /**
     * 支付宝
     *
     * @param appId
     * @param publicKey
     * @param privateKey
     * @param serviceUrl
     * @param returnUrl
     * @param notifyUrl
     * @return
     */
    public HnConfigGenUtils alipay(String appId, String publicKey, String privateKey, String serviceUrl, String returnUrl, String notifyUrl) {
        String configKey = getSceneConfigKey("pay.alipay");
        // The key suffix here is ".appid" in lower case, as readers of this entry must expect.
        insert("【支付宝】appId", configKey.concat(".appid"), appId);
        insert("【支付宝】支付宝公钥", configKey.concat(".publicKey"), publicKey);
        insert("【支付宝】应用私钥", configKey.concat(".privateKey"), privateKey);
        insert("【支付宝】应用网关", configKey.concat(".serviceUrl"), serviceUrl);
        insert("【支付宝】同步返回地址", configKey.concat(".returnUrl"), returnUrl);
        insert("【支付宝】异步通知地址", configKey.concat(".notifyUrl"), notifyUrl);
        return this;
    }


    /**
     * 微信支付
     *
     * @param appid
     * @param mchId
     * @param partnerKey
     * @param notifyUrl
     * @return
     */
    public HnConfigGenUtils wxPay(String appid, String mchId, String partnerKey, String notifyUrl) {
        String configKey = getSceneConfigKey("pay.wx");
        insert("【微信支付】应用ID", configKey.concat(".appid"), appid);
        insert("【微信支付】商户号", configKey.concat(".mchId"), mchId);
        insert("【微信支付】商户密钥", configKey.concat(".partnerKey"), partnerKey);
        insert("【微信支付】异步通知地址", configKey.concat(".notifyUrl"), notifyUrl);
        return this;
    }


    /**
     * 钉钉机器人
     *
     * @param accessToken
     * @param secretKey
     * @return
     */
    public HnConfigGenUtils dingRobot(String accessToken, String secretKey) {
        // Fixed keys as in jpush, so the scene is not applied.
        insert("【钉钉机器人】访问令牌", "robot.ding.accessToken", accessToken);
        insert("【钉钉机器人】密钥", "robot.ding.secretKey", secretKey);
        return this;
    }

    /**
     * 微信小程序
     *
     * @param appId
     * @param appSecret
     * @return
     */
    public HnConfigGenUtils wxSmallProgram(String appId, String appSecret) {
        String configKey = getSceneConfigKey("wx.smallProgram");
        insert("【微信小程序】appId", configKey.concat(".appId"), appId);
        insert("【微信小程序】appSecret", configKey.concat(".appSecret"), appSecret);
        return this;
    }

    /**
     * 腾讯地图
     *
     * @param key
     * @param secretKey
     * @return
     */
    public HnConfigGenUtils qqMap(String key, String secretKey) {
        String configKey = getSceneConfigKey("map.qq");
        insert("【腾讯地图】key", configKey.concat(".key"), key);
        insert("【腾讯地图】secretKey", configKey.concat(".secretKey"), secretKey);
        return this;
    }

    /**
     * 阿里云上传 配置参数
     *
     * @param param
     * @return
     */
    public HnConfigGenUtils uploadAli(AliUpload.Param param) {
        String configKey = getSceneConfigKey("upload.ali");
        // Every value comes from a getter on param, so param must not be null.
        insert("【阿里云存储】endpoint", configKey.concat(".endpoint"), param.getEndpoint());
        insert("【阿里云存储】accessKey", configKey.concat(".accessKey"), param.getAccessKey());
        insert("【阿里云存储】secretKey", configKey.concat(".secretKey"), param.getSecretKey());
        insert("【阿里云存储】bucket", configKey.concat(".bucket"), param.getBucket());
        insert("【阿里云存储】fileUrl", configKey.concat(".fileUrl"), param.getFileUrl());
        return this;
    }

    /**
     * @param param
     * @return
     */
    public HnConfigGenUtils uploadQiNiu(QiNiuUpload.Param param) {
        String configKey = getSceneConfigKey("upload.qiNiu");
        insert("【七牛云存储】accessKey", configKey.concat(".accessKey"), param.getAccessKey());
        insert("【七牛云存储】secretKey", configKey.concat(".secretKey"), param.getSecretKey());
        insert("【七牛云存储】bucket", configKey.concat(".bucket"), param.getBucket());
        insert("【七牛云存储】fileUrl", configKey.concat(".fileUrl"), param.getFileUrl());
        insert("【七牛云存储】区域名称region", configKey.concat(".region"), param.getRegion());
        return this;
    }

    /**
     * @param param
     * @return
     */
    public HnConfigGenUtils uploadTencent(TencentUpload.Param param) {
        String configKey = getSceneConfigKey("upload.tencent");
        insert("【腾讯云存储】secretId", configKey.concat(".secretId"), param.getSecretId());
        insert("【腾讯云存储】secretKey", configKey.concat(".secretKey"), param.getSecretKey());
        insert("【腾讯云存储】region", configKey.concat(".region"), param.getRegion());
        insert("【腾讯云存储】bucket", configKey.concat(".bucket"), param.getBucket());
        insert("【腾讯云存储】fileUrl", configKey.concat(".fileUrl"), param.getFileUrl());
        return this;
    }

    /**
     * @param param
     * @return
     */
    public HnConfigGenUtils uploadMinio(MinioUpload.Param param) {
        String configKey = getSceneConfigKey("upload.minio");
        insert("【Minio存储】endpoint", configKey.concat(".endpoint"), param.getEndpoint());
        insert("【Minio存储】accessKey", configKey.concat(".accessKey"), param.getAccessKey());
        insert("【Minio存储】secretKey", configKey.concat(".secretKey"), param.getSecretKey());
        insert("【Minio存储】bucket", configKey.concat(".bucket"), param.getBucket());
        insert("【Minio存储】fileUrl", configKey.concat(".fileUrl"), param.getFileUrl());
        return this;
    }

    /**
     * @param param
     * @return
     */
    public HnConfigGenUtils uploadLocal(LocalUpload.Param param) {
        String configKey = getSceneConfigKey("upload.local");
        insert("【本地存储】savePath", configKey.concat(".savePath"), param.getSavePath());
        insert("【本地存储】fileUrl", configKey.concat(".fileUrl"), param.getFileUrl());
        return this;
    }

    /**
     * 获取带有场景的key
     *
     * @param configKey
     * @return
     */
    private String getSceneConfigKey(String configKey) {
        // "pay.wx" with scene "shop" becomes "pay.wx-shop", and the method then adds ".appid" and
        // the other names after the suffix.
        if (StrUtil.isNotBlank(scene)) {
            configKey = configKey.concat("-").concat(scene);
        }
        return configKey;
    }

    private void insert(String configName, String configKey, String configValue) {
        // Map mode: Map.put replaces an earlier value stored under the same key, so a repeated key
        // keeps its last value.
        if (db == null) {
            map.put(configKey, configValue);
            return;
        }
        // create_time is set only on a new row; the update path sets update_time instead.
        Entity entity = Entity.create(CONFIG_TABLE)
                .set("config_name", configName)
                .set("config_key", configKey)
                .set("config_value", configValue)
                .set("create_time", new Date());
        try {
            // Any SQLException, not only a duplicate key, leads to the update attempt below.
            db.insert(entity);
        } catch (SQLException e) {
            // 已存在 更新
            log.debug("{}已存在配置,更新配置config_name={}",
                    configKey, configName);
            // This entity has no table name; the table comes from whereEntity, and config_key is
            // left as it is.
            entity = Entity.create()
                    .set("config_name", configName)
                    .set("config_value", configValue)
                    .set("update_time", new Date());
            Entity whereEntity = Entity.create(CONFIG_TABLE)
                    .set("config_key", configKey);
            try {
                // An update that matches no row means the insert failed for another reason, and
                // that error is thrown.
                if (db.update(entity, whereEntity) == 0) {
                    throw new DbRuntimeException(e);
                }
            } catch (SQLException e1) {
                // A failed update is logged and thrown, so the chain stops and the caller is told.
                log.error("{}已存在配置,更新配置config_name={}失败",
                        configKey, configName);
                throw new DbRuntimeException(e1);
            }
        }
    }

    public Map<String, String> getMap() {
        // Null for instances created with a database; filled only by the map form of init.
        return map;
    }
}
