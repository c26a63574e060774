/*
 * Source and target languages for trans; none of the translators here maps RU to a code.
 */
package com.hn.translation;

/**
 * 翻译语言枚举
 */
public enum LANG {
    EN, ZH, RU
}
