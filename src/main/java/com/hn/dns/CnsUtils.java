/*
 * Manages DNS records through the Tencent Cloud CNS v2 API over signed POST requests. Each public
 * action starts from the shared parameters of getCommonParams, adds its own fields and hands the
 * map to call. call signs the map with secretKey, sends it through the qcloud SDK and throws
 * HnException unless the answer's code is 0. Only creating, changing and deleting A records and
 * listing records are supported, and instances hold no state beyond the key pair.
 */
package com.hn.dns;

import cn.hutool.core.text.UnicodeUtil;
import cn.hutool.json.JSONUtil;

import com.hn.config.exception.HnException;
import com.qcloud.Module.Cns;
import com.qcloud.QcloudApiModuleCenter;
import com.tencent.cloud.cos.util.Sign;

import java.util.Random;
import java.util.TreeMap;

public class CnsUtils {

    // 这里的Secret_id和Secret_key是能够唯一表示用户身份的验证信息
    private String secretId;
    private String secretKey;
    // 请求域名，只用于生成签名
    private static final String REQUEST_HOST = "cns.api.qcloud.com/v2/index.php";

    /**
     * Both keys are kept for the object's lifetime: secretId is sent as the SecretId parameter and
     * also goes into the SDK config, while secretKey signs requests and goes into the config but
     * is never put into params.
     */
    public CnsUtils(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    public void listRecord(String domain, Integer offset, Integer length) {
        // subDomain and recordType are sent as empty strings rather than left out, so they still
        // appear among the signed parameters.
        listRecord(domain, offset, length, "", "");
    }

    /**
     * The raw JSON answer is only printed and the caller gets nothing back; a failed call throws
     * from call instead.
     */
    public void listRecord(String domain, Integer offset, Integer length, String subDomain, String recordType) {
        String actionName = "RecordList";
        // A TreeMap keeps keys in lexical order, so every parameter added below lands in sorted
        // position before the map is joined into the signed text.
        TreeMap<String, Object> params = getCommonParams(actionName);

        params.put("domain", domain);   //域名
        params.put("offset", offset);
        params.put("length", length);
        params.put("subDomain", subDomain);
        params.put("recordType", recordType);

        String result = call(actionName, params);
        System.out.println(result);
    }

    public void createRecord(String domain, String subDomain, String value) {
        String actionName = "RecordCreate";
        TreeMap<String, Object> params = getCommonParams(actionName);

        params.put("domain", domain);
        params.put("subDomain", subDomain);
        params.put("value", value);
        // Only A records on the line named 默认 are written; value goes out unchanged as the
        // record's target.
        params.put("recordType", "A");
        params.put("recordLine", "默认");
        call(actionName, params);

    }

    public void modifyRecord(String domain, String recordId, String subDomain, String value) {
        String actionName = "RecordModify";
        TreeMap<String, Object> params = getCommonParams(actionName);

        params.put("domain", domain);
        params.put("recordId", recordId);
        params.put("subDomain", subDomain);
        params.put("value", value);
        params.put("recordType", "A");
        params.put("recordLine", "默认");
        call(actionName, params);

    }

    public void deleteRecord(String domain,String recordId) {
        String actionName = "RecordDelete";
        TreeMap<String, Object> params = getCommonParams(actionName);

        params.put("domain", domain);
        params.put("recordId", recordId);
        call(actionName, params);

    }

    private TreeMap<String, Object> getCommonParams(String actionName) {
        // 公共参数
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("Action", actionName);
        // Nonce is a non-negative int below Integer.MAX_VALUE from a fresh Random, and Timestamp
        // is whole seconds, e.g. 12345678 ms becomes "12345".
        params.put("Nonce", String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
        // Region is sent and signed as an empty string.
        params.put("Region", "");
        params.put("SecretId", secretId);
        params.put("Timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return params;
    }

    private void sign(TreeMap<String, Object> params) {
        // 生成签名
        String signature = null;
        try {
            // The plain text combines "POST", REQUEST_HOST and the sorted params, so the method
            // here has to agree with RequestMethod POST in call's config.
            signature = Sign.sign(Sign.makeSignPlainText(params,"POST",
                    REQUEST_HOST,""),secretKey,"HmacSHA256");
        } catch (Exception e) {
            System.out.println("生成签名失败：" + e.getMessage());
        }

        // Signature is added after the text was built, so it is not part of what it signs.
        params.put("Signature", signature);
    }


    /**
     * Nothing may be put into params after sign, or the signature no longer matches them. Throws
     * HnException when the call throws or the answer's code is not 0 (the SDK also answers a
     * network error with a non-zero code).
     */
    private String call(String actionName, TreeMap<String, Object> params) {
        sign(params);
        TreeMap<String, Object> config = new TreeMap<String, Object>();
        config.put("SecretId", secretId);
        config.put("SecretKey", secretKey);
        config.put("RequestMethod", "POST");

        QcloudApiModuleCenter qcloudApiModuleCenter = new QcloudApiModuleCenter(
                new Cns(), config);
        String result = null;
        try {
            result = qcloudApiModuleCenter.call(actionName, params);
            System.out.println(UnicodeUtil.toString(result));
        } catch (Exception e) {
            throw new HnException(actionName + "失败," + e.getMessage(), e);
        }
        // getStr turns a numeric code into text, so both 0 and "0" in the answer count as success.
        if (!"0".equals(JSONUtil.parseObj(result).getStr("code"))) {
            throw new HnException(actionName + "失败," + UnicodeUtil.toString(result));
        }
        return result;
    }
}
