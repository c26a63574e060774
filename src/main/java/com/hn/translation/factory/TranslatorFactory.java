/*
 * Hands out translators by id from translatorMap, which the AbstractTranslatorFactory constructor
 * fills; the checked exceptions declared here are passed on from that constructor.
 */
package com.hn.translation.factory;

import com.hn.translation.Translator;
import com.hn.translation.exception.TranslationException;

import java.net.URISyntaxException;

public final class TranslatorFactory  extends AbstractTranslatorFactory {


    public TranslatorFactory() throws ClassNotFoundException, InstantiationException, IllegalAccessException, TranslationException, URISyntaxException {
        super();
    }

    @Override
    public Translator get(String id) {
        return translatorMap.get(id);
    }

}
