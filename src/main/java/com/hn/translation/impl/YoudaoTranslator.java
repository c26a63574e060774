/*
 * Translates through the open API with a GET that sends the text, the response type and fixed
 * credentials, then unwraps the translation field. from and targ are not sent, so langMap is
 * filled but plays no part in the request.
 */
package com.hn.translation.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.hn.translation.AbstractOnlineTranslator;
import com.hn.translation.LANG;
import com.hn.translation.annotation.TranslatorComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * 有道翻译
 */
@TranslatorComponent(id = "youdao")
public final class YoudaoTranslator extends AbstractOnlineTranslator  {

    public YoudaoTranslator() {
        langMap.put(LANG.EN, "EN");
        langMap.put(LANG.ZH, "ZH_CN");
    }

    @Override
    protected String getResponse(LANG from, LANG targ, String query) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "data");
        params.put("q", query);
        params.put("doctype", "json");
        params.put("version", "1.1");
        params.put("keyfrom", "YOUR_KEYFROM");
        params.put("key", "YOUR_API_KEY");

        return HttpUtil.get("http://fanyi.youdao.com/openapi.do", params);
    }

    @Override
    protected String parseString(String jsonString) {
        StringBuilder result = new StringBuilder();
        JSONObject jsonObject = JSONUtil.parseObj(jsonString);

        // translation arrives as a JSON array, so getStr yields its JSON text: ["hello"] becomes
        // hello once the opening and closing brackets and quotes are stripped.
        String translation = jsonObject.getStr("translation");
        if (StrUtil.isNotBlank(translation)) {
            result.append(translation.replace("[\"", "").replace("\"]", ""));
        }
        // A missing or blank translation gives an empty string, not an error.
        return new String(result);
    }
}
