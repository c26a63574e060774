package com.hn.translation.factory;

import com.hn.translation.Translator;

/**
 * 工厂接口
 */
public interface TFactory {

    /**
     * 根据id获取到翻译器
     * @param id
     * @return
     */
    Translator get(String id);
}
