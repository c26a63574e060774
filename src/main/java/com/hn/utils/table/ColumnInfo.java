package com.hn.utils.table;

import lombok.Data;

/**
 * 数据表列信息
 */
@Data
public class ColumnInfo {

    /**
     * 列名
     */
    private String columnName;

    /**
     * 数据类型
     */
    private String dataType;

    /**
     * 列注释
     */
    private String columnComment;

    /**
     * 属性名（小驼峰）
     */
    private String attrname;

    /**
     * 属性类型
     */
    private String attrType;
}
