/*
 * Stand-in for Tencent Cloud's DNS record API (cns.api.qcloud.com/v2/index.php, actions
 * RecordList, RecordCreate, RecordModify, RecordDelete), used by the tests; not part of the
 * library. It knows one SecretId and SecretKey, checks each request's Signature (HmacSHA1, or
 * HmacSHA256 when SignatureMethod says so, over "POST" + host + path + "?" + the sorted
 * parameters), and keeps the records per domain.
 */
package com.hn.stubs;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CnsStub {

    public static final String SECRET_ID = "cns-id";
    public static final String SECRET_KEY = "cns-key";

    /** Records (id, subDomain, type, line, value) by domain. */
    public final Map<String, List<Map<String, Object>>> records = new ConcurrentHashMap<>();
    private int nextId = 1000;

    public static CnsStub start() {
        CnsStub stub = new CnsStub();
        StubServer.route("cns.api.qcloud.com", stub::handle);
        return stub;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        Http.multipart(exchange).forEach((k, v) -> params.put(k, String.valueOf(v)));
        String signature = params.remove("Signature");
        String plain = "POST" + "cns.api.qcloud.com" + exchange.getRequestURI().getPath() + "?" + params.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        HmacAlgorithm algorithm = "HmacSHA256".equals(params.get("SignatureMethod")) ? HmacAlgorithm.HmacSHA256 : HmacAlgorithm.HmacSHA1;
        String expected = Base64.encode(new HMac(algorithm, SECRET_KEY.getBytes(StandardCharsets.UTF_8)).digest(plain));
        // Only SecretId and the signature are checked. Timestamp and Nonce, which the real API
        // requires, are signed like any other parameter but never validated.
        if (!SECRET_ID.equals(params.get("SecretId")) || !expected.equals(signature)) {
            Http.json(exchange, 200, error(4100, "鉴权失败"));
            return;
        }
        List<Map<String, Object>> list = records.computeIfAbsent(params.getOrDefault("domain", ""), k -> new ArrayList<>());
        Map<String, Object> record = list.stream().filter(r -> String.valueOf(r.get("id")).equals(params.get("recordId")))
                .findFirst().orElse(null);
        JSONObject data = new JSONObject();
        switch (String.valueOf(params.get("Action"))) {
            case "RecordList":
                List<Map<String, Object>> found = list.stream()
                        .filter(r -> params.getOrDefault("subDomain", "").isEmpty() || r.get("name").equals(params.get("subDomain")))
                        .filter(r -> params.getOrDefault("recordType", "").isEmpty() || r.get("type").equals(params.get("recordType")))
                        .collect(Collectors.toList());
                data.set("info", new JSONObject().set("record_total", found.size())).set("records", found);
                break;
            case "RecordCreate":
                record = new JSONObject().set("id", nextId++);
                list.add(record);
                data.set("record", fill(record, params));
                break;
            case "RecordModify":
                if (record == null) {
                    Http.json(exchange, 200, error(4000, "记录不存在"));
                    return;
                }
                data.set("record", fill(record, params));
                break;
            case "RecordDelete":
                if (record == null) {
                    Http.json(exchange, 200, error(4000, "记录不存在"));
                    return;
                }
                list.remove(record);
                break;
            default:
                Http.json(exchange, 200, error(4000, "未知的Action"));
                return;
        }
        Http.json(exchange, 200, new JSONObject().set("code", 0).set("message", "").set("codeDesc", "Success").set("data", data));
    }

    /**
     * Parameters that are missing are stored as null rather than refused. The real RecordCreate
     * requires subDomain, recordType, recordLine and value.
     */
    private static Map<String, Object> fill(Map<String, Object> record, Map<String, String> params) {
        record.put("name", params.get("subDomain"));
        record.put("type", params.get("recordType"));
        record.put("line", params.get("recordLine"));
        record.put("value", params.get("value"));
        return record;
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().set("code", code).set("message", message).set("codeDesc", "AuthFailure");
    }
}
