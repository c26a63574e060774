/*
 * Stand-in for Qiniu object storage (the upload hosts, rs.qbox.me, fusion.qiniuapi.com) and for a
 * bucket's private download domain, used by the tests and the README example; not part of the
 * library. One bucket, one access key.
 */
package com.hn.stubs;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class QiniuStub {

    /** Upload hosts of Region.huadong(), tried in turn by the SDK. */
    public static final String[] UPLOAD_HOSTS = {"upload.qiniup.com", "upload-jjh.qiniup.com", "upload-xs.qiniup.com",
            "up.qiniup.com", "up-jjh.qiniup.com", "up-xs.qiniup.com"};

    private final String accessKey;
    private final HMac mac;
    private final String bucket;
    private final String domain;
    /** The bucket's objects by key. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Bytes served by the download domain, by date. */
    private final Map<String, Long> served = new ConcurrentHashMap<>();
    /** The flux queries answered (their JSON bodies). */
    public final List<JSONObject> fluxQueries = new CopyOnWriteArrayList<>();

    private QiniuStub(String accessKey, String secretKey, String bucket, String domain) {
        this.accessKey = accessKey;
        this.mac = new HMac(HmacAlgorithm.HmacSHA1, secretKey.getBytes(StandardCharsets.UTF_8));
        this.bucket = bucket;
        this.domain = domain;
    }

    /** Routes the hosts to a stand-in holding bucket, served at the download host domain. */
    public static QiniuStub start(String accessKey, String secretKey, String bucket, String domain) {
        QiniuStub stub = new QiniuStub(accessKey, secretKey, bucket, domain);
        for (String host : UPLOAD_HOSTS) {
            StubServer.route(host, stub::upload);
        }
        StubServer.route("rs.qbox.me", stub::rs);
        StubServer.route("fusion.qiniuapi.com", stub::fusion);
        StubServer.route(domain, stub::download);
        return stub;
    }

    /** "AK:urlsafe-base64(hmac-sha1(SK, data))", as the SDK signs. */
    private String sign(String data) {
        return accessKey + ":" + urlSafe(mac.digest(data));
    }

    private static String urlSafe(byte[] bytes) {
        return java.util.Base64.getUrlEncoder().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void error(HttpExchange ex, int status, String error) throws IOException {
        Http.json(ex, status, JSONUtil.createObj().set("error", error));
    }

    /** Form upload: fields token, key (optional) and file. */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, byte[]> fields = multipart(ex);
        String[] token = new String(fields.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8).split(":");
        if (token.length != 3 || !sign(token[2]).equals(token[0] + ":" + token[1])) {
            error(ex, 401, "bad token");
            return;
        }
        JSONObject policy = JSONUtil.parseObj(Base64.decodeStr(token[2]));
        String scope = policy.getStr("scope", "");
        byte[] file = fields.get("file");
        String hash = file == null ? null : etag(file);
        String key = fields.containsKey("key") ? new String(fields.get("key"), StandardCharsets.UTF_8) : hash;
        if (policy.getLong("deadline", 0L) < now()) {
            error(ex, 401, "token out of date");
        } else if (!scope.equals(bucket) && !scope.equals(bucket + ":" + key)) {
            error(ex, 403, "key doesn't match with scope");
        } else if (file == null) {
            error(ex, 400, "file is empty");
        } else {
            // Uploads always overwrite here. Qiniu refuses an existing key with error 614 when the
            // scope names only the bucket and the content differs.
            objects.put(key, file);
            // The answer is always hash and key. Qiniu shapes it from the policy's returnBody when
            // one is given, and enforces policy limits such as fsizeLimit and insertOnly, which
            // this stub ignores.
            Http.json(ex, 200, JSONUtil.createObj().set("hash", hash).set("key", key));
        }
    }

    /** Qiniu's hash of an object of at most 4 MB: 0x16 then its SHA-1, URL-safe base64. */
    private static String etag(byte[] data) {
        // This single-block formula is applied to data of any size here. For data over 4 MB, Qiniu
        // uses the prefix 0x96 and the SHA-1 of the 4 MB blocks' SHA-1s.
        byte[] out = new byte[21];
        out[0] = 0x16;
        System.arraycopy(DigestUtil.sha1(data), 0, out, 1, 20);
        return urlSafe(out);
    }

    /** Checks "QBox AK:sign" over path, query, a newline and a form body. */
    private boolean qbox(HttpExchange ex, byte[] body) {
        String query = ex.getRequestURI().getRawQuery();
        String data = ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query) + "\n";
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            data += new String(body, StandardCharsets.UTF_8);
        }
        return ("QBox " + sign(data)).equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /** rs: POST /delete/urlsafe-base64("bucket:key"). */
    private void rs(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (!qbox(ex, Http.bytes(ex))) {
            error(ex, 401, "bad token");
        } else if (!path.startsWith("/delete/")) {
            error(ex, 400, "invalid operation");
        } else {
            String[] entry = Base64.decodeStr(path.substring(8)).split(":", 2);
            if (!entry[0].equals(bucket)) {
                error(ex, 631, "no such bucket");
            } else if (objects.remove(entry[1]) == null) {
                error(ex, 612, "no such file or directory");
            } else {
                Http.send(ex, 200, "application/json", new byte[0]);
            }
        }
    }

    /** Private download: /key?e=deadline&token=AK:sign("http://domain/key?e=deadline"). */
    private void download(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        int at = query.lastIndexOf("&token=");
        String unsigned = "http://" + domain + ex.getRequestURI().getRawPath() + "?" + (at < 0 ? query : query.substring(0, at));
        Map<String, String> params = Http.query(ex);
        byte[] object = objects.get(ex.getRequestURI().getPath().substring(1));
        if (at < 0 || !sign(unsigned).equals(params.get("token"))) {
            error(ex, 401, "bad token");
        } else if (Long.parseLong(params.getOrDefault("e", "0")) < now()) {
            error(ex, 401, "token out of date");
        } else if (object == null) {
            error(ex, 404, "Document not found");
        } else {
            served.merge(LocalDate.now().toString(), (long) object.length, Long::sum);
            Http.send(ex, 200, "application/octet-stream", object);
        }
    }

    /** POST /v2/tune/flux {domains "a;b", startDate, endDate, granularity "day"}: bytes per day. */
    private void fusion(HttpExchange ex) throws IOException {
        String body = Http.body(ex);
        // "Qiniu AK:sign" over method, path, Host, Content-Type, a blank line and the JSON body
        String signed = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + "\nHost: " + ex.getRequestHeaders().getFirst("Host")
                + "\nContent-Type: " + ex.getRequestHeaders().getFirst("Content-Type") + "\n\n" + body;
        if (!("Qiniu " + sign(signed)).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            error(ex, 401, "bad token");
            return;
        }
        JSONObject query = JSONUtil.parseObj(body);
        LocalDate from = LocalDate.parse(query.getStr("startDate"));
        LocalDate to = LocalDate.parse(query.getStr("endDate"));
        if (!"/v2/tune/flux".equals(ex.getRequestURI().getPath()) || !"day".equals(query.getStr("granularity")) || to.isBefore(from)) {
            Http.json(ex, 400, JSONUtil.createObj().set("code", 400000).set("error", "invalid query"));
            return;
        }
        fluxQueries.add(query);
        List<String> time = new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            time.add(day + " 00:00:00");
        }
        for (String name : query.getStr("domains").split(";")) {
            List<Long> china = new ArrayList<>();
            for (String t : time) {
                china.add(name.equals(domain) ? served.getOrDefault(t.substring(0, 10), 0L) : 0L);
            }
            data.put(name, JSONUtil.createObj().set("china", china).set("oversea", new long[time.size()]));
        }
        Http.json(ex, 200, JSONUtil.createObj().set("code", 200).set("error", "").set("time", time).set("data", data));
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(Http.bytes(ex), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String value = part.substring(split + 4, part.length() - 2);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }
}
