/*
 * Wraps two HTTP endpoints of the courier-tracking service. query posts a signed JSON parameter
 * and maps the reply to KuaidiResult, while getComByNum sends a GET with the key and returns the
 * first suggested company code. An instance holds the key and customer given to create, and both
 * the signature and the GET request read them. The company-and-number overloads build a
 * KuaidiParam and end in query(KuaidiParam). A reply carrying a "result" field is treated as an
 * error and rethrown as IllegalArgumentException with the service's message.
 */
package com.hn.utils.kuaidi;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.hn.utils.AssertUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 快递100查询工具类
 */
public class KuaidiUtil {
    private static final Log log = LogFactory.get();

    private static final String QUERY_URL = "https://poll.kuaidi100.com/poll/query.do";
    private static final String AUTO_NUMBER_URL = "http://www.kuaidi100.com/autonumber/auto";

    /**
     * The key feeds both the signature and the company lookup, while customer is sent as a plain
     * field and also appended to the signed text.
     */
    private String key;
    private String customer;

    public static KuaidiUtil create(String key, String customer) {
        return new KuaidiUtil(key, customer);
    }

    private KuaidiUtil(String key, String customer) {
        this.key = key;
        this.customer = customer;
    }

    /**
     * 查询快递物流
     *
     * @param com 快递公司
     * @param num 快递单号
     * @return 查询结果
     */
    public KuaidiResult query(String com, String num) {
        // Both checks run before any request is built, so null input fails locally without a
        // network call.
        AssertUtils.notNull(com, "快递公司必填");
        AssertUtils.notNull(num, "快递单号必填");

        KuaidiParam param = new KuaidiParam();
        param.setCom(com);
        param.setNum(num);
        return query(param);
    }

    /**
     * 查询快递物流
     *
     * @param com 快递公司
     * @param num 快递单号
     * @return 查询结果
     */
    public KuaidiResult query(KuaidiCompany com, String num) {
        // Delegates with the enum's code, so com itself must not be null.
        return query(com.getCode(), num);
    }

    /**
     * 查询快递物流
     *
     * @param param 查询参数
     * @return 查询结果
     */
    public KuaidiResult query(KuaidiParam param) {
        Map<String, Object> reqMap = new HashMap<>(3);
        reqMap.put("customer", customer);
        // param is serialised once, and that exact string is both signed and sent, so the
        // signature covers the same text the service receives.
        String paramStr = JSONUtil.toJsonStr(param);
        reqMap.put("sign", sign(paramStr));
        reqMap.put("param", paramStr);

        log.info("[快递100]请求参数:{}", JSONUtil.toJsonStr(reqMap));
        String result = HttpUtil.post(QUERY_URL, reqMap);
        AssertUtils.notNull(result, "[快递100]请求失败");

        log.info("[快递100]返回结果:{}", result);
        JSONObject resultObject = JSONUtil.parseObj(result);
        // A successful reply has no top-level result field, so its presence marks an error reply
        // whose message is passed on in the exception.
        if (resultObject.containsKey("result")) {// 请求失败
            throw new IllegalArgumentException("[快递100]" + resultObject.getStr("message"));
        } else {// 请求成功
            return JSONUtil.toBean(resultObject, KuaidiResult.class);
        }
    }

    /**
     * 智能判断接口
     *
     * @param num 快递单号
     * @return 第一个可能的快递公司编号，无结果时为null
     */
    public String getComByNum(String num) {

        Map<String, Object> reqMap = new HashMap<>(2);
        reqMap.put("num", num);
        reqMap.put("key", key);

        // 注意是get请求
        String result = HttpUtil.get(AUTO_NUMBER_URL, reqMap);
        AssertUtils.notNull(result, "[快递100]请求失败");

        log.info("[快递100]智能判断接口 返回结果:{}", result);
        // 失败时返回对象，成功时返回数组
        if (JSONUtil.isJsonObj(result)) {
            JSONObject resultObj = JSONUtil.parseObj(result);
            if (resultObj.containsKey("result")) {// 请求失败
                throw new IllegalArgumentException("[快递100]" + resultObj.getStr("message"));
            }
        }
        // 请求成功
        JSONArray jsonArray = JSONUtil.parseArray(result);
        // An empty array means no company matched and is reported as null rather than as an
        // exception.
        if (jsonArray.isEmpty()) {
            return null;
        }
        // Only the first candidate's comCode is returned, and any later candidates are ignored.
        JSONObject data = (JSONObject) jsonArray.get(0);
        return data.getStr("comCode");
    }

    /**
     * 生成签名
     *
     * @param param 加密参数
     * @return 签名字符串
     */
    private String sign(String param) {
        AssertUtils.notNull(param, "[快递100]参数param为空");
        // Hashes param followed by key and then customer, e.g. param {"com":"x"}, key K and
        // customer C hash the string {"com":"x"}KC, and the hex digest is returned in upper case.
        String signStr = SecureUtil.md5(param + key + customer);
        AssertUtils.notNull(signStr, "[快递100]数据加签失败:" + param);
        return signStr.toUpperCase();
    }
}
