/*
 * Stand-in for JPush's push API (api.jpush.cn/v3/push), used by the tests; not part of the
 * library. It knows one appKey and masterSecret (Basic authorization), checks the payload's
 * platform, audience, notification and options, and records each accepted push.
 */
package com.hn.stubs;

import cn.hutool.core.codec.Base64;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes api.jpush.cn to push, which checks Basic authorization against the one fixed key pair,
 * then the method, path and payload fields, and records each accepted payload in order.
 */
public class JpushStub {

    public static final String APP_KEY = "a14567fbf26d1c83e05d7d33";
    public static final String MASTER_SECRET = "0f6df5d42b7a70f44f1d417a";

    /** The accepted payloads, in order. */
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();

    public static JpushStub start() {
        JpushStub stub = new JpushStub();
        StubServer.route("api.jpush.cn", stub::push);
        return stub;
    }

    private void push(HttpExchange exchange) throws IOException {
        String auth = "Basic " + Base64.encode(APP_KEY + ":" + MASTER_SECRET);
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, 1004, "Authen failed");
            return;
        }
        JSONObject payload = JSONUtil.parseObj(Http.body(exchange));
        if (!"POST".equals(exchange.getRequestMethod()) || !"/v3/push".equals(exchange.getRequestURI().getPath())) {
            error(exchange, 404, 1000, "no such API");
        } else if (payload.get("platform") == null || payload.get("audience") == null) {
            error(exchange, 400, 1002, "Missing parameter: platform or audience");
        } else if (payload.getByPath("notification.alert") == null || payload.getByPath("options.apns_production") == null) {
            error(exchange, 400, 1003, "Parameter value is invalid: notification or options");
        } else {
            pushes.add(payload);
            Http.json(exchange, 200, new JSONObject().set("sendno", payload.getByPath("options.sendno", String.class))
                    .set("msg_id", String.valueOf(1_000_000L + pushes.size())));
        }
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        Http.json(exchange, status, new JSONObject().set("error", new JSONObject().set("code", code).set("message", message)));
    }
}
