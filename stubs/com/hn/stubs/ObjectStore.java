/*
 * Object storage behind the OSS and COS stand-ins (OssStub, CosStub), used by the tests and the
 * README example; not part of the library: keeps the bytes and Content-Type of each object and
 * answers PUT / GET / DELETE of one object once the stand-in has checked the request.
 */
package com.hn.stubs;

import cn.hutool.crypto.SecureUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ObjectStore {

    /** Writes the service's error answer. */
    interface Errors {
        void send(HttpExchange ex, int status, String code, String message) throws IOException;
    }

    /** By "bucket/key". */
    private final Map<String, byte[]> data = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    void handle(HttpExchange ex, String name, Errors errors) throws IOException {
        String method = ex.getRequestMethod();
        if ("PUT".equals(method)) {
            byte[] bytes = Http.bytes(ex);
            data.put(name, bytes);
            types.put(name, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            // the JDK server writes this name as "Etag", which the COS SDK does not read
            ex.getResponseHeaders().set("ETag", "\"" + SecureUtil.md5().digestHex(bytes) + "\"");
            Http.send(ex, 200, "application/xml", new byte[0]);
        } else if ("GET".equals(method) && data.containsKey(name)) {
            Http.send(ex, 200, types.get(name), data.get(name));
        } else if ("GET".equals(method)) {
            errors.send(ex, 404, "NoSuchKey", "The specified key does not exist.");
        } else if ("DELETE".equals(method)) {
            data.remove(name);
            Http.send(ex, 204, "application/xml", new byte[0]);
        } else {
            // HEAD, POST and any other method get 405 here. OSS and COS answer HEAD on an object
            // with its metadata.
            errors.send(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }
}
