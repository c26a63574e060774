/*
 * Builds the translator registry when the factory is constructed. Every class in
 * com.hn.translation.impl that carries TranslatorComponent is created once through its no-argument
 * constructor. Each instance is stored in translatorMap under the annotation's id, which
 * subclasses then look up.
 */
package com.hn.translation.factory;

import cn.hutool.core.util.ClassUtil;

import com.hn.translation.Translator;
import com.hn.translation.annotation.TranslatorComponent;
import com.hn.translation.exception.TranslationException;

import java.util.HashMap;
import java.util.Map;

/**
 * 翻译器工厂基类
 * 扫描com.hn.translation.impl下带TranslatorComponent注解的翻译器，按id各创建一个实例
 */
public abstract class AbstractTranslatorFactory implements TFactory {

    protected Map<String, Translator> translatorMap = new HashMap<>();

    public AbstractTranslatorFactory() throws InstantiationException, IllegalAccessException, TranslationException {
        for (Class<?> clazz : ClassUtil.scanPackageByAnnotation("com.hn.translation.impl", TranslatorComponent.class)) {
            String id = clazz.getAnnotation(TranslatorComponent.class).id();
            // A second class that declares the same id stops construction instead of replacing the
            // first instance.
            if (translatorMap.containsKey(id)) {
                throw new TranslationException("翻译器id重复:" + id);
            }
            translatorMap.put(id, (Translator) clazz.newInstance());
        }
    }
}
