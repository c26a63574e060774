/*
 * Stand-in for the ICP record lookup service api.ooopn.com (/icp/api.php?url=<domain>), used by
 * the tests and the README example; not part of the library. It answers the records it holds
 * by domain, and a not-found answer for any other.
 */
package com.hn.stubs;

import cn.hutool.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IcpStub {

    /** ICP record numbers and holders by domain. */
    public final Map<String, String[]> records = new HashMap<>();

    public static IcpStub start() {
        IcpStub stub = new IcpStub();
        StubServer.route("api.ooopn.com", stub::lookup);
        return stub;
    }

    private void lookup(HttpExchange exchange) throws IOException {
        String domain = Http.query(exchange).getOrDefault("url", "");
        String[] record = "/icp/api.php".equals(exchange.getRequestURI().getPath()) ? records.get(domain) : null;
        JSONObject answer = new JSONObject();
        if (record == null) {
            answer.set("code", 201).set("msg", "未查询到备案信息").set("domain", domain);
        } else {
            answer.set("code", 200).set("msg", "查询成功").set("domain", domain).set("icp", record[0]).set("name", record[1]);
        }
        Http.json(exchange, 200, answer);
    }
}
