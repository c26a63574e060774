package com.hn.utils;

import cn.hutool.core.util.StrUtil;

/**
 * 断言工具类
 *   用于断言表达式,必须都为真或不能为null,否则抛出异常
 *
 * @param <T>
 */
public class AssertUtils<T> {


    /**
     * 数据不能为null
     *
     * @param data     数据
     * @param errorMsg 错误消息
     */
    public static <T> T notNull(T data, String errorMsg) {
        if (data == null) {
            throw new IllegalArgumentException(errorMsg);
        }
        // A String made only of whitespace is rejected like null, so a String this method returns
        // always has visible text. Other types are only checked for null.
        if (data instanceof String) {
            // 不能为空白字符串
            if (StrUtil.isBlank((String) data)) {
                throw new IllegalArgumentException(errorMsg);
            }
        }
        // The argument is returned so a check can be inlined in an assignment, e.g. name =
        // notNull(name, "name is required").
        return data;
    }

    /**
     * 数据不能为null
     *
     * @param data
     * @param e    异常 可全局捕捉返回给前端使用
     */
    public static <T> T notNull(T data, RuntimeException e) {
        if (data == null) {
            // The caller's exception is thrown as given, so its type and message reach a global
            // handler unchanged.
            throw e;
        }
        if (data instanceof String) {
            // 不能为空白字符串
            if (StrUtil.isBlank((String) data)) {
                throw e;
            }
        }
        return data;
    }


    /**
     * 是否为真，否则抛出给定的异常
     *
     * @param expression 表达式
     * @param e          异常 可全局捕捉返回给前端使用
     */
    public static void isTrue(boolean expression, RuntimeException e) {
        if (!expression) {
            throw e;
        }
    }

    /**
     * 是否为真,否则抛出异常
     *
     * @param expression 表达式
     * @param errorMsg   错误消息
     */
    public static void isTrue(boolean expression, String errorMsg) {
        if (!expression) {
            throw new IllegalArgumentException(errorMsg);
        }
    }


    /**
     * 错误 抛出异常
     *
     * @param errorMsg 错误消息
     */
    public static void error(String errorMsg) {
        throw new IllegalArgumentException(errorMsg);
    }

    /**
     * 错误
     *
     * @param e 异常 可全局捕捉返回给前端使用
     */
    public static void error(RuntimeException e) {
        throw e;
    }

}
