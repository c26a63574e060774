package com.hn.translation;

import java.util.HashMap;
import java.util.Map;

/**
 * 在线翻译实现的基类
 */
public abstract class AbstractOnlineTranslator implements Translator {

    protected Map<LANG, String> langMap = new HashMap<LANG, String>();

    /**
     * Any exception is printed and swallowed. The raw response is returned instead of a
     * translation, or "" if the request itself failed.
     */
    @Override
    public final String trans(LANG from, LANG targ, String query) throws Exception {
        String response = "";
        try {
            response = getResponse(from, targ, query);
            return parseString(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    protected abstract String getResponse(LANG from, LANG targ, String query) throws Exception;

    protected abstract String parseString(String jsonString);
}
