package com.hn.doc.xyj.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口文档注解，类上为文件夹名称，方法上为文档名称
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Api {

    /**
     * 名称
     */
    String value();

    /**
     * 描述
     */
    String description() default "";

    /**
     * 返回数据的类型，无数据为void.class
     */
    Class<?> result() default void.class;
}
