package com.hn.translation;

import cn.hutool.core.util.StrUtil;

import com.hn.translation.exception.TranslationException;

import java.util.HashMap;
import java.util.Map;

/**
 * 在线翻译实现的基类
 */
public abstract class AbstractOnlineTranslator implements Translator {

    protected Map<LANG, String> langMap = new HashMap<LANG, String>();

    /**
     * Any exception is printed and a TranslationException is thrown instead of a translation. It
     * carries the raw response, or the exception's message if the request itself failed.
     */
    @Override
    public final String trans(LANG from, LANG targ, String query) throws Exception {
        String response = "";
        try {
            response = getResponse(from, targ, query);
            return parseString(response);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TranslationException("翻译失败," + (StrUtil.isEmpty(response) ? e.getMessage() : response));
        }
    }

    protected abstract String getResponse(LANG from, LANG targ, String query) throws Exception;

    protected abstract String parseString(String jsonString);
}
