/*
 * Stand-in for the SMS services the library sends through, used by the tests; not part of the
 * library: ChuangRui (api.1cloudsp.com/api/v2/single_send, form fields), ChuangLan
 * (smssh1.253.com/msg/send/json, a JSON body) and JuHe (GET /sms/send at the address set as
 * sms.juhe.url, see url()). Each knows one account, checks its credentials and the phone number,
 * and records the messages it accepted.
 */
package com.hn.stubs;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsStub {

    public static final String KEY = "sms-key";
    public static final String SECRET = "sms-secret";

    /** The accepted messages' fields, in order, each with the platform under "platform". */
    public final List<Map<String, String>> sent = new CopyOnWriteArrayList<>();
    /** The JuHe address to set as sms.juhe.url. */
    public String url;

    public static SmsStub start() {
        SmsStub stub = new SmsStub();
        StubServer.route("api.1cloudsp.com", stub::chuangRui);
        StubServer.route("smssh1.253.com", stub::chuangLan);
        stub.url = StubServer.local(stub::juHe) + "/sms/send";
        return stub;
    }

    private void chuangRui(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(exchange);
        JSONObject answer = new JSONObject();
        if (!"/api/v2/single_send".equals(exchange.getRequestURI().getPath())
                || !KEY.equals(form.get("accesskey")) || !SECRET.equals(form.get("secret"))) {
            answer.set("code", "9006").set("msg", "accesskey或secret错误");
        } else if (!isPhone(form.get("mobile"))) {
            answer.set("code", "9012").set("msg", "手机号码格式错误");
        } else {
            // An accepted message is only added to sent and never delivered to a phone, and the
            // batchId returned is just the running count of messages recorded across all three
            // platforms.
            record("chuangRui", form);
            answer.set("code", "0").set("msg", "SUCCESS").set("batchId", sent.size());
        }
        Http.json(exchange, 200, answer);
    }

    private void chuangLan(HttpExchange exchange) throws IOException {
        Map<String, String> body = JSONUtil.toBean(Http.body(exchange), Map.class);
        JSONObject answer = new JSONObject().set("time", System.currentTimeMillis());
        if (!"/msg/send/json".equals(exchange.getRequestURI().getPath())
                || !KEY.equals(body.get("account")) || !SECRET.equals(body.get("password"))) {
            answer.set("code", "101").set("errorMsg", "无此用户或密码错误");
        } else if (!isPhone(body.get("phone")) || StrUtil.isBlank(body.get("msg"))) {
            answer.set("code", "103").set("errorMsg", "手机号码或短信内容为空");
        } else {
            record("chuangLan", body);
            answer.set("code", "0").set("errorMsg", "").set("msgId", sent.size());
        }
        Http.json(exchange, 200, answer);
    }

    private void juHe(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        JSONObject answer = new JSONObject();
        if (!"/sms/send".equals(exchange.getRequestURI().getPath()) || !KEY.equals(query.get("key"))) {
            answer.set("error_code", 10001).set("reason", "错误的请求KEY");
        } else if (!isPhone(query.get("mobile")) || StrUtil.isBlank(query.get("tpl_id"))) {
            answer.set("error_code", 205401).set("reason", "错误的手机号码或模板");
        } else {
            record("juHe", query);
            answer.set("error_code", 0).set("reason", "操作成功").set("result", new JSONObject().set("count", 1));
        }
        Http.json(exchange, 200, answer);
    }

    private void record(String platform, Map<String, String> fields) {
        fields.put("platform", platform);
        sent.add(fields);
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }
}
