/*
 * Looks translators up by name in TranslatorFactory and checks trans results for phrases the stub
 * knows, plus the failure each translator shows for a phrase it does not know. jinshan and tencent
 * throw TranslationException with the raw reply in the message.
 */
package com.hn.translation;

import com.hn.stubs.TranslationStub;
import com.hn.translation.exception.TranslationException;
import com.hn.translation.factory.TranslatorFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The translator factory and its three online translators against their stand-ins. */
class TranslatorFactoryTest {

    @Test
    void translate() throws Exception {
        TranslationStub.start();
        TranslatorFactory factory = new TranslatorFactory();
        // An unregistered name gives null instead of throwing.
        assertNull(factory.get("google"));

        assertEquals("你好", factory.get("jinshan").trans(LANG.EN, LANG.ZH, "Hello"));
        // The two sentences come back as their translations joined with nothing between them.
        assertEquals("你好世界", factory.get("tencent").trans(LANG.EN, LANG.ZH, "Hello. World."));
        assertEquals("thank you", factory.get("tencent").trans(LANG.ZH, LANG.EN, "谢谢"));
        assertEquals("苹果", factory.get("youdao").trans(LANG.EN, LANG.ZH, "apple"));
    }

    @Test
    void unknownWord() throws Exception {
        TranslationStub.start();
        TranslatorFactory factory = new TranslatorFactory();
        // jinshan's message is 翻译失败, followed by the service's JSON reply verbatim.
        assertEquals("翻译失败,{\"status\":0,\"message\":\"no translation\"}",
                assertThrows(TranslationException.class, () -> factory.get("jinshan").trans(LANG.EN, LANG.ZH, "xyzzy")).getMessage());
        // tencent fails as a whole when one sentence of the text has no translation, and its
        // message carries errCode 1.
        assertTrue(assertThrows(TranslationException.class, () -> factory.get("tencent").trans(LANG.EN, LANG.ZH, "Hello. Xyzzy."))
                .getMessage().contains("\"errCode\":1"));
        // youdao's parser gives "" for an answer without a translation
        assertEquals("", factory.get("youdao").trans(LANG.EN, LANG.ZH, "xyzzy"));
    }
}
