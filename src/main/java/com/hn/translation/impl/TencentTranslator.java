/*
 * Translates by POSTing the form fields sl, tl and st to the translate API, then joining the dst
 * text of each element of the reply's result array.
 */
package com.hn.translation.impl;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.hn.translation.AbstractOnlineTranslator;
import com.hn.translation.LANG;
import com.hn.translation.annotation.TranslatorComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * 腾讯翻译
 */
@TranslatorComponent(id = "tencent")
public final class TencentTranslator extends AbstractOnlineTranslator {

    /**
     * This service takes languages as numeric strings: EN is "1" and ZH is "0"; RU has no entry.
     */
    public TencentTranslator() {
        langMap.put(LANG.EN, "1");
        langMap.put(LANG.ZH, "0");
    }


    @Override
    protected String getResponse(LANG from, LANG targ, String query) throws Exception {
        Map params = new HashMap();
        params.put("sl", langMap.get(from));
        params.put("tl", langMap.get(targ));
        params.put("st", query);

        // The body is form-encoded, and the reply body is returned as a raw string for
        // parseString.
        return HttpUtil.post("http://fanyi.qq.com/api/translate", params);
    }

    @Override
    protected String parseString(String jsonString) {
        StringBuilder str = new StringBuilder();
        JSONObject rootObj = JSONUtil.parseObj(jsonString);

        JSONArray array = rootObj.getJSONArray("result");
        // Segments are joined with no separator: "你好" and "世界" give "你好世界". A missing "result"
        // array throws, and trans() then throws it as a TranslationException.
        for (int i = 0; i < array.size(); i++) {
            str.append(array.getJSONObject(i).getStr("dst"));
        }

        return str.toString();
    }

    /**
     * Prints the raw reply for one EN to ZH request; calling getResponse directly skips both the
     * parsing and the TranslationException wrapping done in trans.
     */
    public static void main(String[] args) throws Exception {
        TencentTranslator tencentTranslator = new TencentTranslator();
        String response = tencentTranslator.getResponse(LANG.EN, LANG.ZH, "englist");
        System.out.println(response);
    }
}
