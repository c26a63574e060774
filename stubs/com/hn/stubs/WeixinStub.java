/*
 * Stand-in for api.weixin.qq.com (mini program login, access token and mini program codes),
 * used by the tests and the README example; not part of the library. It knows apps by appid
 * and secret, holds login codes (each usable once), issues access tokens it then accepts, and
 * draws a PNG code from each request for the pages it knows.
 */
package com.hn.stubs;

import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WeixinStub {

    /** Secrets by appid. */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** Unused login codes: "appid/js_code" to openid. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Access tokens issued. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Pages codes may point to. */
    public final Set<String> pages = ConcurrentHashMap.newKeySet();
    /** How many times /cgi-bin/token was asked. */
    public final AtomicInteger tokenRequests = new AtomicInteger();

    public static WeixinStub start() {
        WeixinStub stub = new WeixinStub();
        StubServer.route("api.weixin.qq.com", stub::handle);
        return stub;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.query(exchange);
        if ("/sns/jscode2session".equals(path) || "/cgi-bin/token".equals(path)) {
            String appid = query.get("appid");
            if (!apps.containsKey(appid)) {
                error(exchange, 40013, "invalid appid");
            } else if (!apps.get(appid).equals(query.get("secret"))) {
                error(exchange, 40125, "invalid appsecret");
            } else if (path.startsWith("/sns")) {
                login(exchange, appid, query);
            } else {
                token(exchange, query);
            }
        } else if (!tokens.contains(query.get("access_token"))) {
            error(exchange, 40001, "invalid credential, access_token is invalid or not latest");
        } else {
            code(exchange, path);
        }
    }

    private void login(HttpExchange exchange, String appid, Map<String, String> query) throws IOException {
        if (!"authorization_code".equals(query.get("grant_type"))) {
            error(exchange, 40002, "invalid grant_type");
            return;
        }
        String openid = codes.remove(appid + "/" + query.get("js_code"));
        if (openid == null) {
            error(exchange, 40029, "invalid code");
        } else {
            byte[] key = SecureUtil.md5().digest(IdUtil.fastUUID());
            Http.json(exchange, 200, new JSONObject().set("openid", openid)
                    .set("session_key", Base64.getEncoder().encodeToString(key)));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        tokenRequests.incrementAndGet();
        if (!"client_credential".equals(query.get("grant_type"))) {
            error(exchange, 40002, "invalid grant_type");
            return;
        }
        String token = IdUtil.fastSimpleUUID();
        // Every issued token stays valid for as long as the stub runs, unlike the real service,
        // which expires it after expires_in seconds and lets a newer token displace it.
        tokens.add(token);
        Http.json(exchange, 200, new JSONObject().set("access_token", token).set("expires_in", 7200));
    }

    /** Draws a width x width PNG whose modules come from the page and scene asked for. */
    private void code(HttpExchange exchange, String path) throws IOException {
        JSONObject body = JSONUtil.parseObj(Http.body(exchange));
        String page = path.endsWith("unlimit") ? body.getStr("page", "") : body.getStr("path", "");
        if (!pages.contains(page.replaceFirst("\\?.*", ""))) {
            error(exchange, 41030, "invalid page rid");
            return;
        }
        int width = body.getInt("width", 430);
        // The picture is a 16 by 16 grid of the SHA-256 bits of page and scene, not a scannable
        // mini program code like the real service returns, and the same page and scene always give
        // the same picture.
        byte[] bits = SecureUtil.sha256().digest(page + "|" + body.getStr("scene", ""));
        BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, width);
        g.setColor(Color.BLACK);
        int cell = width / 16;
        for (int i = 0; i < 256; i++) {
            if ((bits[i / 8] >> (i % 8) & 1) == 1) {
                g.fillRect(i % 16 * cell, i / 16 * cell, cell, cell);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Http.send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void error(HttpExchange exchange, int errcode, String errmsg) throws IOException {
        Http.json(exchange, 200, new JSONObject().set("errcode", errcode).set("errmsg", errmsg));
    }
}
