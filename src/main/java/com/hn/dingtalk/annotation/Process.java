package com.hn.dingtalk.annotation;

import com.hn.dingtalk.constant.ProcessFormType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动态表单属性注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Process {


    /**
     * 表单名称
     */
    String name() default "";


    /**
     * 读取转换表达式
     */
    String readConverterExp() default "";

    /**
     * 存储选项, 以逗号分隔
     */
    String options() default "";

    /**
     * 表单类型
     */
    ProcessFormType formType() default ProcessFormType.TextField;

    /**
     * 单位
     */
    String unit() default "";

    /**
     * 是否必輸
     */
    boolean required() default false;

    /**
     * 金额是否不显示大写
     */
    String notUpper() default "1";

    /**
     * 表格子值取值
     */
    Class children() default Object.class;
}
