/*
 * Result of parsing a class's source: its non-static fields in declaration order, each with the
 * text of the comment above it.
 */
package com.hn.doc.xyj.parse;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 实体类解析结果：类声明的字段及其注释
 */
@Data
public class DomainParse {

    private List<Field> fieldList = new ArrayList<>();

    @Data
    public static class Field {
        /** 字段名 */
        private String name;
        /** 字段上方的注释 */
        private String comment;
    }
}
