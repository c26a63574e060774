/*
 * Stand-in for kuaidi100's query (poll.kuaidi100.com/poll/query.do) and number recognition
 * (www.kuaidi100.com/autonumber/auto) services, used by the tests and the README example;
 * not part of the library. It knows one customer and key, holds tracking data per company and
 * number, checks each query's signature, and guesses companies from a number's prefix.
 */
package com.hn.stubs;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KuaidiStub {

    public static final String KEY = "kd-key";
    public static final String CUSTOMER = "kd-customer";

    /** Tracking data by "com/num". */
    public final Map<String, List<Map<String, String>>> traces = new HashMap<>();
    /** Company codes by number prefix. */
    public final Map<String, String> prefixes = new LinkedHashMap<>();

    public static KuaidiStub start() {
        KuaidiStub stub = new KuaidiStub();
        StubServer.route("poll.kuaidi100.com", stub::query);
        StubServer.route("www.kuaidi100.com", stub::autoNumber);
        return stub;
    }

    /** Records a tracking step for com and num. */
    public void track(String com, String num, String time, String context) {
        Map<String, String> step = new LinkedHashMap<>();
        step.put("time", time);
        step.put("ftime", time);
        step.put("context", context);
        traces.computeIfAbsent(com + "/" + num, k -> new ArrayList<>()).add(0, step);
    }

    private void query(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(exchange);
        String param = form.getOrDefault("param", "");
        if (!"/poll/query.do".equals(exchange.getRequestURI().getPath()) || !CUSTOMER.equals(form.get("customer"))) {
            failure(exchange, "400", "找不到对应公司");
            return;
        }
        if (!SecureUtil.md5(param + KEY + CUSTOMER).toUpperCase().equals(form.get("sign"))) {
            failure(exchange, "400", "sign签名校验失败");
            return;
        }
        JSONObject p = JSONUtil.parseObj(param);
        List<Map<String, String>> steps = traces.get(p.getStr("com") + "/" + p.getStr("num"));
        if (steps == null) {
            failure(exchange, "500", "查询无结果，请隔段时间再查");
            return;
        }
        JSONObject answer = new JSONObject();
        // The status fields are fixed here (state 0, ischeck 0, condition F00) whatever steps were
        // recorded. kuaidi100 sets state and ischeck from the shipment's progress, such as signed
        // for.
        answer.set("message", "ok").set("nu", p.getStr("num")).set("ischeck", "0").set("com", p.getStr("com"))
                .set("status", "200").set("state", "0").set("condition", "F00").set("data", steps);
        Http.json(exchange, 200, answer);
    }

    private void autoNumber(HttpExchange exchange) throws IOException {
        Map<String, String> query = Http.query(exchange);
        if (!KEY.equals(query.get("key"))) {
            failure(exchange, "400", "key错误");
            return;
        }
        String num = query.getOrDefault("num", "");
        List<Map<String, String>> candidates = new ArrayList<>();
        prefixes.forEach((prefix, com) -> {
            if (num.startsWith(prefix)) {
                Map<String, String> candidate = new LinkedHashMap<>();
                candidate.put("comCode", com);
                candidate.put("lengthPre", String.valueOf(num.length()));
                candidates.add(candidate);
            }
        });
        Http.json(exchange, 200, JSONUtil.toJsonStr(candidates));
    }

    private static void failure(HttpExchange exchange, String code, String message) throws IOException {
        JSONObject answer = new JSONObject();
        answer.set("result", false).set("returnCode", code).set("message", message);
        Http.json(exchange, 200, answer);
    }
}
