/*
 * Posts text messages to a DingTalk group robot webhook. A robot comes from create: with no
 * arguments it reads the access token and optional secret from the robot.ding configuration,
 * otherwise it uses the values passed in. setUrl turns the token into the request URL and, when a
 * secret is present, appends a timestamp and HMAC-SHA256 signature. send rebuilds the URL this way
 * before each post, so the URL field is overwritten on every call.
 */
package com.hn.robot.dingtalk;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.config.HnConfigUtils;
import com.hn.config.exception.ConfigException;
import com.hn.robot.dingtalk.domain.Text;
import com.hn.robot.dingtalk.domain.TextMsg;
import com.hn.robot.exception.ChatRobotException;
import com.hn.utils.AssertUtils;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 钉钉群机器人
 * <p>
 * -- 自定义机器人使用web hooks方式发送消息，就是向配置的webhook地址发送post请求，webhook地址一般形如https://oapi.dingtalk.com/robot/send?access_token=xxxx
 */
public class DingChatRobot {

    private static final Log log = LogFactory.get();
    /**
     * The template; setUrl fills in the token and, when signing, appends the timestamp and
     * signature, into URL.
     */
    private static final String URL_TEMPLATE = "https://oapi.dingtalk.com/robot/send?access_token={accessToken}";
    /**
     * Current request URL; only setUrl writes it.
     */
    private String URL;
    private String accessToken;
    private String secretKey;
    private static final String CONFIG_KEY = "robot.ding";

    /**
     * 创建机器人--从配置文件读取访问access_token,secretKey
     */
    public static DingChatRobot create() {
        return new DingChatRobot();
    }

    /**
     * 创建机器人--不加签,仅使用访问access_token
     */
    public static DingChatRobot create(String accessToken) {
        // A null secret leaves the URL unsigned.
        return new DingChatRobot(accessToken, null);
    }

    /**
     * 创建机器人
     *
     * @param accessToken 权限令牌
     * @param secretKey   密钥
     */
    public static DingChatRobot create(String accessToken, String secretKey) {
        return new DingChatRobot(accessToken, secretKey);
    }

    /**
     * 私有化构造函数
     *
     * @param accessToken 权限令牌
     * @param secretKey   密钥
     */
    private DingChatRobot(String accessToken, String secretKey) {
        this.accessToken = accessToken;
        this.secretKey = secretKey;
        setUrl(this.accessToken, this.secretKey);
    }

    /**
     * 私有化构造函数
     */
    private DingChatRobot() {
        // getParam must run first because setUrl reads the fields it fills.
        this.getParam();
        setUrl(accessToken, secretKey);
    }

    /**
     * 设置请求url,如果secretKey加签有值，将签名拼接到URL中
     *
     * @param accessToken access_token
     * @param secretKey   加签密钥
     */
    private void setUrl(final String accessToken, final String secretKey) {
        // replace throws NullPointerException for a null token, so no robot can be built without
        // one.
        URL = URL_TEMPLATE.replace("{accessToken}", accessToken);

        if (StrUtil.isNotBlank(secretKey)) {
            // The timestamp and signature are computed at construction and again before every
            // send, because the service rejects a timestamp more than an hour old.
            Long timestamp = System.currentTimeMillis();
            // 把timestamp+"\n"+密钥当做签名字符串，使用HmacSHA256算法计算签名，然后进行Base64 encode，最后再把签名参数再进行urlEncode，得到最终的签名
            String stringToSign = timestamp + "\n" + secretKey;
            Mac mac;
            try {
                mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
                byte[] signData = mac.doFinal(stringToSign.getBytes("UTF-8"));
                // Example: at timestamp 1000 with secret k the signed text is "1000\nk". The HMAC
                // bytes are Base64-encoded and then URL-encoded, because Base64 output can contain
                // +, / and =, which would otherwise be misread in the query string.
                String sign = URLEncoder.encode(new String(Base64.encodeBase64(signData)), "UTF-8");
                URL = URL + "&timestamp=" + timestamp + "&sign=" + sign;
            } catch (Exception e) {
                log.error("钉钉机器人加签失败");
                throw new ChatRobotException("钉钉机器人加签失败:", e);
            }
        }
    }

    /**
     * 发送消息--text类型
     *
     * @param msgContent 消息内容
     */
    public void send(String msgContent) {
        TextMsg textMsg = new TextMsg();
        Text text = textMsg.text();
        text.setContent(msgContent);
        this.send(textMsg);
    }

    /**
     * 发送消息
     *
     * @param textMsg 消息内容
     */
    public void send(TextMsg textMsg) {
        // Rebuilding here gives each post a fresh timestamp and signature.
        setUrl(accessToken, secretKey);
        // The response body is only logged; an error reply from the service does not become an
        // exception.
        String result = HttpUtil.post(URL, textMsg.toJsonStr());
        log.info("钉钉机器人推送返回结果:{}", result);
    }


    /**
     * A missing accessToken goes through AssertUtils.notNull with a ConfigException. A blank
     * secretKey leaves the field null, so the robot runs unsigned.
     */
    private void getParam() {
        String accessToken = AssertUtils.notNull(HnConfigUtils.getConfig(CONFIG_KEY + ".accessToken"), ConfigException.exception("钉钉机器人accessToken未配置"));
        String secretKey = HnConfigUtils.getConfig(CONFIG_KEY + ".secretKey");
        if (StrUtil.isNotBlank(secretKey)) {
            this.secretKey = secretKey;
        }
        this.accessToken = accessToken;
    }


}
