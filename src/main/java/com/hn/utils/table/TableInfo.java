package com.hn.utils.table;

import java.util.List;

import lombok.Data;

/**
 * 数据表信息
 */
@Data
public class TableInfo {

    /**
     * 表名
     */
    private String tableName;

    /**
     * 表注释
     */
    private String tableComment;

    /**
     * 主键列
     */
    private ColumnInfo primaryKey;

    /**
     * 列信息
     */
    private List<ColumnInfo> columns;
}
