/*
 * Returns every class hutool's scan finds under a package as a new list. The hutool class is fully
 * qualified because this class has the same name.
 */
package com.hn.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 类工具类
 */
public class ClassUtil {

    private ClassUtil() {
    }

    /**
     * 获取包下的所有类
     * @param packageName 包名
     * @return 类列表
     */
    public static List<Class<?>> getClasses(String packageName) {
        return new ArrayList<>(cn.hutool.core.util.ClassUtil.scanPackage(packageName));
    }
}
