/*
 * Translates through a GET to the iciba ajax endpoint, sending the source and target codes as f
 * and t and the text as w, then returns content.out from the JSON reply.
 */
package com.hn.translation.impl;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.hn.translation.AbstractOnlineTranslator;
import com.hn.translation.LANG;
import com.hn.translation.annotation.TranslatorComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * 金山翻译
 */
@TranslatorComponent(id = "jinshan")
public final class JinshanTranslator extends AbstractOnlineTranslator {

    /**
     * Only EN and ZH get codes; for RU, langMap.get yields null for f or t.
     */
    public JinshanTranslator() {
        langMap.put(LANG.EN, "en");
        langMap.put(LANG.ZH, "zh");
    }


    @Override
    protected String getResponse(LANG from, LANG targ, String query) throws Exception {
        Map params = new HashMap();
        params.put("f", langMap.get(from));
        params.put("t", langMap.get(targ));
        params.put("w", query);

        // a=fy stays in the URL, and the map's entries are added as further query parameters.
        return HttpUtil.get("http://fy.iciba.com/ajax.php?a=fy", params);
    }

    @Override
    protected String parseString(String jsonString) {
        JSONObject jsonObject = JSONUtil.parseObj(jsonString);
        // A response without "content" throws here; trans() then throws it as a TranslationException.
        return jsonObject.getJSONObject("content").getStr("out");
    }
}
