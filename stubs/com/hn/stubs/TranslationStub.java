/*
 * Stand-in for three online translators, used by the tests and the README example; not part of
 * the library. It translates from a small glossary (English and Chinese both ways) only:
 * - fy.iciba.com GET /ajax.php?a=fy&f=en|zh&t=en|zh&w=  -> {"status":1,"content":{"out":..}}
 * - fanyi.qq.com POST /api/translate, form sl, tl (1 English, 0 Chinese), st
 *   -> {"result":[{"src":..,"dst":..},..]}, one segment per sentence (its end mark dropped)
 * - fanyi.youdao.com GET /openapi.do?q=  (direction taken from the text) -> {"translation":[..]}
 * A text it does not know, or bad parameters, get an error body without those fields.
 */
package com.hn.stubs;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslationStub {

    private static final Map<String, String> EN_ZH = new HashMap<>();
    private static final Map<String, String> ZH_EN = new HashMap<>();

    static {
        String[] pairs = {"hello", "你好", "world", "世界", "good morning", "早上好", "thank you", "谢谢", "apple", "苹果"};
        for (int i = 0; i < pairs.length; i += 2) {
            EN_ZH.put(pairs[i], pairs[i + 1]);
            ZH_EN.put(pairs[i + 1], pairs[i]);
        }
    }

    private static final Pattern SENTENCE = Pattern.compile("[^.!?。！？]+[.!?。！？]?");

    public static void start() {
        StubServer.route("fy.iciba.com", TranslationStub::iciba);
        StubServer.route("fanyi.qq.com", TranslationStub::qq);
        StubServer.route("fanyi.youdao.com", TranslationStub::youdao);
    }

    /** The glossary's translation of text (case and spaces ignored), or null. */
    private static String lookup(String from, String to, String text) {
        // Only whole glossary entries translate here, so any other text gets the error answer
        // where the real services would translate it, and the result is the glossary's own wording
        // whatever case the input had.
        String key = String.valueOf(text).trim().toLowerCase();
        if ("en".equals(from) && "zh".equals(to)) {
            return EN_ZH.get(key);
        }
        return "zh".equals(from) && "en".equals(to) ? ZH_EN.get(key) : null;
    }

    private static void iciba(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.query(ex);
        String out = "/ajax.php".equals(ex.getRequestURI().getPath()) && "fy".equals(q.get("a"))
                ? lookup(q.get("f"), q.get("t"), q.get("w")) : null;
        Http.json(ex, 200, out == null ? new JSONObject().set("status", 0).set("message", "no translation")
                : new JSONObject().set("status", 1).set("content", new JSONObject().set("out", out)));
    }

    private static void qq(HttpExchange ex) throws IOException {
        Map<String, String> form = Http.form(ex);
        String from = "1".equals(form.get("sl")) ? "en" : "0".equals(form.get("sl")) ? "zh" : null;
        String to = "1".equals(form.get("tl")) ? "en" : "0".equals(form.get("tl")) ? "zh" : null;
        JSONArray result = new JSONArray();
        Matcher m = SENTENCE.matcher(String.valueOf(form.get("st")));
        while (m.find()) {
            String sentence = m.group().replaceAll("[.!?。！？]$", "").trim();
            String dst = lookup(from, to, sentence);
            if (dst == null && !sentence.isEmpty()) {
                Http.json(ex, 200, new JSONObject().set("errCode", 1).set("errMsg", "cannot translate: " + sentence));
                return;
            } else if (dst != null) {
                result.add(new JSONObject().set("src", sentence).set("dst", dst));
            }
        }
        Http.json(ex, 200, result.isEmpty() ? new JSONObject().set("errCode", 1).set("errMsg", "empty text")
                : new JSONObject().set("result", result));
    }

    private static void youdao(HttpExchange ex) throws IOException {
        String text = String.valueOf(Http.query(ex).get("q"));
        boolean chinese = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        String out = chinese ? lookup("zh", "en", text) : lookup("en", "zh", text);
        Http.json(ex, 200, out == null ? new JSONObject().set("errorCode", 60).set("query", text)
                : new JSONObject().set("errorCode", 0).set("query", text).set("translation", new JSONArray().set(out)));
    }
}
