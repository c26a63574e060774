/*
 * Stand-in for Tencent Cloud COS at the bucket host hn-1250000000.cos.ap-guangzhou.myqcloud.com and
 * for the STS host that issues its temporary keys (sts.tencentcloudapi.com), used by the tests and
 * the README example; not part of the library. Objects: PUT / GET / DELETE, checking the
 * q-sign-algorithm=sha1 signature (header or presigned URL) and its sign time, for the one key pair
 * it knows or for temporary keys it issued (which also need their session token and stay within the
 * actions and bucket prefixes of their policy). STS: GetFederationToken, checking the request's
 * HmacSHA1 signature. Errors come in COS's XML / STS's JSON error shapes.
 */
package com.hn.stubs;

import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class CosStub {

    public static final String BUCKET_HOST = "hn-1250000000.cos.ap-guangzhou.myqcloud.com";
    private static final String STS_HOST = "sts.tencentcloudapi.com";

    private final String secretId;
    private final String secretKey;
    /** Temporary keys issued by STS, by TmpSecretId. */
    private final Map<String, Temp> temps = new ConcurrentHashMap<>();
    private final ObjectStore store = new ObjectStore();

    private static final class Temp {
        String secretKey;
        String token;
        long expiredTime;
        List<Object> actions = new ArrayList<>();
        List<Object> resources = new ArrayList<>();
    }

    private CosStub(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    /** Routes the bucket host and the STS host to a stand-in that knows this key pair. */
    public static CosStub start(String secretId, String secretKey) {
        CosStub stub = new CosStub(secretId, secretKey);
        StubServer.route(BUCKET_HOST, stub::object);
        StubServer.route(STS_HOST, stub::sts);
        return stub;
    }

    private void object(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String bucket = host.substring(0, host.indexOf(".cos."));
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Headers headers = ex.getRequestHeaders();
        Map<String, String> query = Http.query(ex);
        Map<String, String> sign = query.containsKey("q-signature") ? query : Http.params(headers.getFirst("Authorization"));
        long now = System.currentTimeMillis() / 1000;

        String id = String.valueOf(sign.get("q-ak"));
        Temp temp = temps.get(id);
        String secret = id.equals(secretId) ? secretKey : temp != null ? temp.secretKey : null;
        if (secret == null) {
            error(ex, 403, "InvalidAccessKeyId", "The access key Id format you provided is invalid.");
            return;
        }
        String[] signTime = String.valueOf(sign.get("q-sign-time")).split(";");
        if (signTime.length != 2 || Long.parseLong(signTime[1]) < now) {
            error(ex, 403, "AccessDenied", "Request has expired");
            return;
        }
        String httpString = method.toLowerCase() + "\n" + path + "\n" + list(sign.get("q-url-param-list"), query::get)
                + "\n" + list(sign.get("q-header-list"), headers::getFirst) + "\n";
        String stringToSign = "sha1\n" + sign.get("q-sign-time") + "\n" + SecureUtil.sha1(httpString) + "\n";
        String signKey = SecureUtil.hmacSha1(secret).digestHex(String.valueOf(sign.get("q-key-time")));
        if (!SecureUtil.hmacSha1(signKey).digestHex(stringToSign).equals(sign.get("q-signature"))) {
            error(ex, 403, "SignatureDoesNotMatch", "The Signature you specified is invalid.");
            return;
        }
        String name = bucket + path;
        if (temp != null) {
            String token = headers.containsKey("x-cos-security-token") ? headers.getFirst("x-cos-security-token") : query.get("x-cos-security-token");
            String action = "name/cos:" + ("PUT".equals(method) ? "Put" : "GET".equals(method) ? "Get" : "Delete") + "Object";
            boolean inScope = temp.resources.stream().map(r -> r.toString().substring(r.toString().lastIndexOf(':') + 1))
                    .anyMatch(r -> name.startsWith(r.replaceFirst("\\*$", "")));
            if (!temp.token.equals(token) || temp.expiredTime < now || !temp.actions.contains(action) || !inScope) {
                error(ex, 403, "AccessDenied", "Access Denied.");
                return;
            }
        }
        ex.getResponseHeaders().set("x-cos-request-id", IdUtil.simpleUUID());
        store.handle(ex, name, CosStub::error);
    }

    /** The signed "name=value&..." of the ';'-separated, lower-cased and encoded names. */
    private static String list(String names, Function<String, String> values) throws UnsupportedEncodingException {
        if (names == null || names.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String name : names.split(";")) {
            String value = values.apply(URLDecoder.decode(name, "UTF-8"));
            sb.append(sb.length() == 0 ? "" : "&").append(name).append('=').append(encode(value == null ? "" : value));
        }
        return sb.toString();
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String requestId = IdUtil.simpleUUID();
        ex.getResponseHeaders().set("x-cos-request-id", requestId);
        String xml = "<?xml version='1.0' encoding='utf-8' ?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Resource>" + BUCKET_HOST + ex.getRequestURI().getPath() + "</Resource><RequestId>" + requestId
                + "</RequestId><TraceId>" + requestId + "</TraceId></Error>";
        Http.send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void sts(HttpExchange ex) throws IOException {
        Map<String, String> form = new TreeMap<>(Http.form(ex));
        String signature = form.remove("Signature");
        StringBuilder plain = new StringBuilder(ex.getRequestMethod() + STS_HOST + ex.getRequestURI().getPath() + "?");
        form.forEach((k, v) -> plain.append(plain.charAt(plain.length() - 1) == '?' ? "" : "&").append(k.replace('_', '.')).append('=').append(v));
        String requestId = IdUtil.fastUUID();
        if (!secretId.equals(form.get("SecretId"))) {
            Http.json(ex, 200, stsError("AuthFailure.SecretIdNotFound", "The SecretId is not found.", requestId));
        } else if (!SecureUtil.hmacSha1(secretKey).digestBase64(plain.toString(), false).equals(signature)) {
            Http.json(ex, 200, stsError("AuthFailure.SignatureFailure", "The provided credentials could not be validated.", requestId));
        } else if (!"GetFederationToken".equals(form.get("Action"))) {
            Http.json(ex, 200, stsError("InvalidAction", "The action is not supported.", requestId));
        } else {
            Temp temp = new Temp();
            temp.secretKey = IdUtil.simpleUUID();
            temp.token = IdUtil.simpleUUID();
            // DurationSeconds must be sent, since parsing a missing value throws. The real
            // GetFederationToken defaults it to 1800 seconds. The real call also requires Name,
            // which this stub never reads.
            temp.expiredTime = System.currentTimeMillis() / 1000 + Long.parseLong(form.get("DurationSeconds"));
            JSONUtil.parseObj(form.get("Policy")).getJSONArray("statement").jsonIter().forEach(s -> {
                temp.actions.addAll(s.getJSONArray("action"));
                temp.resources.addAll(s.getJSONArray("resource"));
            });
            String tmpSecretId = "tmp" + IdUtil.simpleUUID();
            temps.put(tmpSecretId, temp);
            JSONObject credentials = JSONUtil.createObj().set("Token", temp.token).set("TmpSecretId", tmpSecretId)
                    .set("TmpSecretKey", temp.secretKey);
            Http.json(ex, 200, JSONUtil.createObj().set("Response", JSONUtil.createObj().set("Credentials", credentials)
                    .set("ExpiredTime", temp.expiredTime).set("Expiration", java.time.Instant.ofEpochSecond(temp.expiredTime).toString())
                    .set("RequestId", requestId)));
        }
    }

    private static JSONObject stsError(String code, String message, String requestId) {
        return JSONUtil.createObj().set("Response", JSONUtil.createObj()
                .set("Error", JSONUtil.createObj().set("Code", code).set("Message", message)).set("RequestId", requestId));
    }
}
