/*
 * Stand-in for an S3-compatible object store (the calls the minio client makes: bucket location,
 * put, multipart upload, get, delete, presigned URLs), checking AWS Signature V4; used by the tests
 * and the README example; not part of the library. One access key, fixed buckets.
 */
package com.hn.stubs;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MinioStub {

    private static final Pattern AUTH = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^,]+), ?SignedHeaders=([^,]+), ?Signature=(\\w+)");

    private final String accessKey;
    private final String secretKey;
    /** The objects, by "bucket/key"; a bucket is there while it has the entry "bucket/". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Multipart uploads in progress: upload id to parts by number. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    /** The endpoint, "http://IP:PORT". */
    public final String url;

    private MinioStub(String accessKey, String secretKey, String... buckets) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        for (String bucket : buckets) {
            objects.put(bucket + "/", new byte[0]);
        }
        this.url = StubServer.local(this::handle);
    }

    /** Starts a stand-in on a port of its own with the given key pair and empty buckets. */
    public static MinioStub start(String accessKey, String secretKey, String... buckets) {
        return new MinioStub(accessKey, secretKey, buckets);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String bucket = path.substring(1, slash < 0 ? path.length() : slash);
        String name = slash < 0 ? bucket + "/" : path.substring(1);
        Map<String, String> query = Http.query(ex);
        byte[] body = Http.bytes(ex);
        String method = ex.getRequestMethod();
        String uploadId = query.get("uploadId");
        if (!signed(ex, query, body)) {
            error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        } else if (!objects.containsKey(bucket + "/")) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist");
        } else if (slash < 0 && query.containsKey("location")) {
            xml(ex, 200, "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"></LocationConstraint>");
        } else if (slash < 0 || name.endsWith("/")) {
            // Bucket-level requests other than location are refused here, and so are keys that end
            // in a slash. S3 and MinIO list a bucket's objects on GET and accept keys that end in
            // a slash.
            error(ex, 400, "InvalidRequest", "Unsupported request");
        } else if (uploadId != null && !uploads.containsKey(uploadId)) {
            error(ex, 404, "NoSuchUpload", "The specified multipart upload does not exist.");
        } else if ("POST".equals(method) && query.containsKey("uploads")) {
            String id = IdUtil.simpleUUID();
            uploads.put(id, new TreeMap<>());
            xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + name.substring(bucket.length() + 1)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if ("PUT".equals(method)) {
            if (uploadId != null) {
                uploads.get(uploadId).put(Integer.valueOf(query.get("partNumber")), body);
            } else {
                objects.put(name, body);
            }
            ex.getResponseHeaders().set("ETag", "\"" + DigestUtil.md5Hex(body) + "\"");
            Http.send(ex, 200, "application/xml", new byte[0]);
        } else if ("POST".equals(method) && uploadId != null) {
            // Completion here ignores the part list in the request body and joins every uploaded
            // part in part-number order, with no minimum part size. S3 joins only the listed
            // parts, checks their ETags, and refuses non-final parts under 5 MB with
            // EntityTooSmall.
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] part : uploads.remove(uploadId).values()) {
                whole.write(part);
            }
            objects.put(name, whole.toByteArray());
            // The ETag here is the MD5 of the whole object. S3 gives a multipart object the MD5 of
            // its parts' binary MD5s, followed by a dash and the part count.
            xml(ex, 200, "<CompleteMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + name.substring(bucket.length() + 1)
                    + "</Key><ETag>\"" + DigestUtil.md5Hex(whole.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
        } else if ("DELETE".equals(method)) {
            if (uploadId != null) {
                uploads.remove(uploadId);
            } else {
                objects.remove(name);
            }
            Http.send(ex, 204, "application/xml", new byte[0]);
        } else if ("GET".equals(method) && objects.containsKey(name)) {
            Http.send(ex, 200, "application/octet-stream", objects.get(name));
        } else {
            error(ex, 404, "NoSuchKey", "The specified key does not exist.");
        }
    }

    /** Checks the AWS SigV4 signature, from the Authorization header or a presigned query, and a presigned URL's expiry. */
    private boolean signed(HttpExchange ex, Map<String, String> query, byte[] body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String credential;
        String headers;
        String signature;
        String date;
        String payload;
        if (auth != null) {
            Matcher m = AUTH.matcher(auth);
            if (!m.matches()) {
                return false;
            }
            credential = m.group(1);
            headers = m.group(2);
            signature = m.group(3);
            // Header-signed requests are not checked for clock skew here. S3 refuses an x-amz-date
            // more than 15 minutes off with RequestTimeTooSkewed.
            date = ex.getRequestHeaders().getFirst("x-amz-date");
            payload = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
            if (!payload.equals("UNSIGNED-PAYLOAD") && !payload.equals(DigestUtil.sha256Hex(body))) {
                return false;
            }
        } else if (query.containsKey("X-Amz-Signature")) {
            credential = query.get("X-Amz-Credential");
            headers = query.get("X-Amz-SignedHeaders");
            signature = query.get("X-Amz-Signature");
            date = query.get("X-Amz-Date");
            payload = "UNSIGNED-PAYLOAD";
            LocalDateTime expires = LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"))
                    .plusSeconds(Long.parseLong(query.get("X-Amz-Expires")));
            if (expires.isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
                return false;
            }
        } else {
            return false;
        }
        String[] scope = credential.split("/", 2);
        if (!scope[0].equals(accessKey) || date == null) {
            return false;
        }
        StringBuilder canonicalQuery = new StringBuilder();
        new TreeMap<>(query).forEach((k, v) -> {
            if (!k.equals("X-Amz-Signature")) {
                canonicalQuery.append(canonicalQuery.length() == 0 ? "" : "&").append(encode(k)).append('=').append(encode(v));
            }
        });
        StringBuilder canonicalHeaders = new StringBuilder();
        for (String header : headers.split(";")) {
            canonicalHeaders.append(header).append(':').append(String.valueOf(ex.getRequestHeaders().getFirst(header)).trim()).append('\n');
        }
        String request = String.join("\n", ex.getRequestMethod(), ex.getRequestURI().getRawPath(), canonicalQuery,
                canonicalHeaders, headers, payload);
        String toSign = String.join("\n", "AWS4-HMAC-SHA256", date, scope[1], DigestUtil.sha256Hex(request));
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : scope[1].split("/")) {
            key = hmac(key, part);
        }
        return HexUtil.encodeHexStr(hmac(key, toSign)).equals(signature);
    }

    private static byte[] hmac(byte[] key, String data) {
        return new HMac(HmacAlgorithm.HmacSHA256, key).digest(data);
    }

    /** RFC 3986 encoding as SigV4 wants it. */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void xml(HttpExchange ex, int status, String text) throws IOException {
        Http.send(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><Resource>"
                + ex.getRequestURI().getPath() + "</Resource><RequestId>" + IdUtil.fastSimpleUUID() + "</RequestId></Error>");
    }
}
