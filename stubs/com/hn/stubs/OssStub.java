/*
 * Stand-in for Alibaba Cloud OSS at a local address (the endpoint setting), used by the tests and
 * the README example; not part of the library. Path-style PUT / GET / DELETE of objects in the
 * buckets it was given, for the one access key it knows: checks the header signature
 * ("Authorization: OSS id:signature") and the presigned-URL signature (OSSAccessKeyId, Expires,
 * Signature), refusing expired URLs, and answers errors in OSS's XML error shape.
 */
package com.hn.stubs;

import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.SecureUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class OssStub {

    /** Base URL of this stand-in, http://IP:PORT: the endpoint setting. */
    public final String url;
    private final ObjectStore store = new ObjectStore();

    private final String accessKey;
    private final String secretKey;
    private final List<String> buckets;

    private OssStub(String accessKey, String secretKey, String... buckets) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.buckets = Arrays.asList(buckets);
        this.url = StubServer.local(this::handle);
    }

    /** Starts a stand-in that knows this key pair and these buckets. */
    public static OssStub start(String accessKey, String secretKey, String... buckets) {
        return new OssStub(accessKey, secretKey, buckets);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(1).split("/", 2);
        String bucket = path[0];
        String key = path.length > 1 ? path[1] : "";
        String method = ex.getRequestMethod();
        Headers headers = ex.getRequestHeaders();
        Map<String, String> query = Http.query(ex);

        String id;
        String signature;
        String date;
        if (query.containsKey("Signature")) {
            id = query.get("OSSAccessKeyId");
            signature = query.get("Signature");
            date = query.get("Expires");
            if (Long.parseLong(date) < System.currentTimeMillis() / 1000) {
                error(ex, 403, "AccessDenied", "Request has expired.");
                return;
            }
        } else {
            String auth = String.valueOf(headers.getFirst("Authorization"));
            int colon = auth.lastIndexOf(':');
            id = auth.startsWith("OSS ") && colon > 0 ? auth.substring(4, colon) : null;
            signature = colon > 0 ? auth.substring(colon + 1) : null;
            // Header-signed requests are not checked against the clock here. OSS refuses a Date
            // more than 15 minutes off with RequestTimeTooSkewed.
            date = headers.getFirst("Date");
        }
        if (!accessKey.equals(id)) {
            error(ex, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
            return;
        }
        StringBuilder ossHeaders = new StringBuilder();
        Map<String, String> sorted = new TreeMap<>();
        headers.forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-oss-")) {
                sorted.put(name.toLowerCase(), values.get(0));
            }
        });
        sorted.forEach((name, value) -> ossHeaders.append(name).append(':').append(value).append('\n'));
        // The canonicalized resource here is only /bucket/key. OSS also signs sub-resources such
        // as acl or response-content-type, so a request that carries them fails here although OSS
        // would accept it.
        String toSign = method + "\n" + orEmpty(headers.getFirst("Content-MD5")) + "\n" + orEmpty(headers.getFirst("Content-Type"))
                + "\n" + date + "\n" + ossHeaders + "/" + bucket + "/" + key;
        if (!SecureUtil.hmacSha1(secretKey).digestBase64(toSign, false).equals(signature)) {
            error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            return;
        }
        if (!buckets.contains(bucket)) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
            return;
        }
        String name = bucket + "/" + key;
        ex.getResponseHeaders().set("x-oss-request-id", IdUtil.simpleUUID());
        store.handle(ex, name, OssStub::error);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        String requestId = IdUtil.simpleUUID();
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>" + StubServer.IP + "</HostId></Error>";
        Http.send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
