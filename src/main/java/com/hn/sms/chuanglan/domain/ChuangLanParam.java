/*
 * Holds the provider's request fields as map entries, so serializing the map gives the JSON body;
 * setters write fixed keys such as account, password, phone and msg. The template is a plain field
 * and only becomes the msg entry through setAuthCode.
 */
package com.hn.sms.chuanglan.domain;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * This class is send parameter
 */
public class ChuangLanParam extends HashMap {

    /**
     * 短信消息模板
     */
    private String msgModel;

    /**
     * @param apiAccount API账号
     * @param apiSecret  API密钥
     * @param msgModel   短信内容模板
     */
    public ChuangLanParam(String apiAccount, String apiSecret, String msgModel) {
        super.put("account", apiAccount);
        super.put("password", apiSecret);
        this.msgModel = msgModel;
    }

    public ChuangLanParam() {

    }

    /**
     * 设置apiAccount(创蓝用户名)
     */
    public void setApiAccount(String apiAccount) {
        super.put("account", apiAccount);
    }

    /**
     * 设置API密码
     */
    public void setApiSecret(String apiSecret) {
        super.put("password", apiSecret);
    }

    /**
     * 消息内容
     */
    public void setAuthCode(String authCode) {
        // The {s6} placeholder becomes MessageFormat's {0}, and the stored template is rewritten,
        // so later calls find {0} already there. Example: "Code {s6}" with 123456 gives msg "Code
        // 123456". Other braces or single quotes in the template are read as MessageFormat syntax.
        this.msgModel = msgModel.replace("{s6}", "{0}");
        String msg = MessageFormat.format(msgModel, authCode);
        super.put("msg", msg);
    }

    /**
     * 短信内容模板
     */
    public void setMsgModel(String msgModel) {
        this.msgModel = msgModel;
    }

    /**
     * 手机号
     */
    public void setMobile(String mobiles) {
        super.put("phone", mobiles);
    }

    /**
     *定时时间
     */
    public void setSendtime(String sendtime) {
        super.put("sendtime", sendtime);
    }

    /**
     *是否获取状态报告：true：是获取状态报告；false：不获取（默认不获取）
     */
    public void setReport(String report) {
        super.put("report", report);
    }

    /**
     *自定义扩展码	1、整型数字，取值范围（1-999）；2、此处可定义为状态报告唯一消息标识UUID。若是用户需要获取状态报告（需参考上一个字段），则此处扩展码可以忽略，状态报告中会返回报告消息标识
     */
    public void setExtend(String extend) {
        super.put("extend", extend);
    }

    /**
     *用户自定义消息编号
     */
    public void setUid(String uid) {
        super.put("uid", uid);
    }
}
