package com.hn.translation;

/**
 * Implementations carry a TranslatorComponent id naming them.
 */
public interface Translator {

    /**
     * 翻译接口,翻译字符串
     *
     * @param from  源语言
     * @param targ  目的语言
     * @param query 查询字符串
     * @throws Exception
     */
    String trans(LANG from, LANG targ, String query) throws Exception;
}
