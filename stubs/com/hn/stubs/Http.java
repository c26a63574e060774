/*
 * Stand-in harness helpers (not part of the library): reading requests and writing answers
 * for the stand-in handlers in this folder.
 */
package com.hn.stubs;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.net.URLDecoder;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Http {

    private Http() {
    }

    /** The request body's bytes. */
    public static byte[] bytes(HttpExchange exchange) {
        return IoUtil.readBytes(exchange.getRequestBody(), false);
    }

    /** The request body as UTF-8 text. */
    public static String body(HttpExchange exchange) {
        return new String(bytes(exchange), StandardCharsets.UTF_8);
    }

    /** The query string's parameters, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    /** The body's url-encoded form fields, decoded. */
    public static Map<String, String> form(HttpExchange exchange) {
        return params(body(exchange));
    }

    /** Decodes a url-encoded a=1&b=2 text; a name without a value maps to "". */
    public static Map<String, String> params(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * The fields of a multipart/form-data body, by name: text as UTF-8 strings, and a file part
     * (one with a filename) as its bytes under its name.
     */
    public static Map<String, Object> multipart(HttpExchange exchange) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String body = new String(bytes(exchange), StandardCharsets.ISO_8859_1);
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String name = head.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            fields.put(name, head.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Answers status with the object (a map, bean or JSON text) as JSON. */
    public static void json(HttpExchange exchange, int status, Object body) throws IOException {
        String text = body instanceof CharSequence ? body.toString() : JSONUtil.toJsonStr(body);
        send(exchange, status, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers status with the bytes. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
