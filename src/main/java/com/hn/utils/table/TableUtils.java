/*
 * Reads MySQL's information_schema over one JDBC connection, opened in the constructor, to
 * describe a table: its name and comment, then its columns in ordinal order with their names,
 * types and comments. getTable combines the two lookups and gives each column a lower-camel
 * attribute name and a Java type name. It marks the first column as the primary key and then
 * closes the connection, so an instance serves a single getTable call, and the public lookups must
 * run before it. Static helpers turn underscore-separated names into lower or upper camel case.
 */
package com.hn.utils.table;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.DbRuntimeException;
import cn.hutool.db.ds.simple.SimpleDataSource;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * 根据数据库表，获取列信息
 */
public class TableUtils {
    private static final Log log = LogFactory.get();

    /**
     * Shared by every query method; it is opened once in a constructor and closed only by
     * getTable.
     */
    private Connection conn = null;

    /**
     * @param jdbcUrl  例如：jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=UTF-8
     * @param userName 自定义
     * @param password 自定义
     */
    public TableUtils(String jdbcUrl, String userName, String password) {
        DataSource ds = new SimpleDataSource(jdbcUrl, userName, password);
        // A connection failure is wrapped in DbRuntimeException, so the constructors throw
        // unchecked rather than SQLException.
        try {
            conn = ds.getConnection();
            log.info("成功加载MySQL驱动程序");
        } catch (SQLException e) {
            throw new DbRuntimeException(e);
        }
    }

    /**
     * @param ds 自定义 数据源
     */
    public TableUtils(DataSource ds) {
        try {
            conn = ds.getConnection();
            log.info("成功加载MySQL驱动程序");
        } catch (SQLException e) {
            throw new DbRuntimeException(e);
        }
    }

    /**
     * 例如：product_clazz => productClazz
     * @param name
     * @return
     */
    public static String nameConvertLowerCamel(String name) {
        return convert(name, 0);
    }

    /**
     * 例如：product_clazz => ProductClazz
     * @param name
     * @return
     */
    public static String nameConvertUpperCamel(String name) {
        return convert(name, 1);
    }

    /**
     * @param name 名称
     * @param type 转换类型 0：小驼峰 1：大驼峰
     * @return 驼峰命名
     */
    private static String convert(String name, Integer type) {
        // split drops trailing empty pieces, so "a_" gives [a] and a name made only of underscores
        // gives an empty array, which returns "". A leading underscore leaves an empty first
        // piece, so "_id" becomes "Id".
        String[] split = name.split("_");
        if (split.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String firstStr = split[0];
        // Only the first piece depends on type: 0 lowers its first letter, and any other value
        // raises it.
        if (type == 0) {
            firstStr = StrUtil.lowerFirst(firstStr);
        } else {
            firstStr = StrUtil.upperFirst(firstStr);
        }

        sb.append(firstStr);

        // Each later piece only has its first letter raised and keeps the rest of its case, so
        // product_CLAZZ gives productCLAZZ.
        for (int i = 1; i < split.length; i++) {
            String s = split[i];
            s = StrUtil.upperFirst(s);
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * 获得表信息
     *
     * @param tableName 表名
     * @return 表信息
     * @throws SQLException
     */
    public TableInfo getTable(String tableName) throws SQLException {
        TableInfo tableInfo = getTableInfo(tableName);

        List<ColumnInfo> columnInfos = getTableColumnInfo(tableName);

        for (ColumnInfo columnInfo : columnInfos) {

            String columnName = columnInfo.getColumnName();
            // The attribute name uses lower camel case, e.g. create_time gives createTime.
            String attrname = nameConvertLowerCamel(columnName);
            columnInfo.setAttrname(attrname);

            String dataType = columnInfo.getDataType();
            // Maps MySQL data_type names to Java simple type names; a type not listed here, such
            // as tinyint, leaves attrType unset.
            if ("varchar".equals(dataType)) {
                columnInfo.setAttrType("String");
            } else if ("int".equals(dataType)) {
                columnInfo.setAttrType("Integer");
            } else if ("datetime".equals(dataType)) {
                columnInfo.setAttrType("Date");
            } else if ("char".equals(dataType)) {
                columnInfo.setAttrType("String");
            } else if ("text".equals(dataType)) {
                columnInfo.setAttrType("String");
            } else if ("decimal".equals(dataType)) {
                columnInfo.setAttrType("BigDecimal");
            } else if ("bigint".equals(dataType)) {
                columnInfo.setAttrType("Long");
            }
        }

        // 默认指定第一个字段作为主键
        tableInfo.setPrimaryKey(columnInfos.get(0));
        // 表对应的列信息
        tableInfo.setColumns(columnInfos);

        // After this the instance's connection is closed, so any later getTable or lookup call
        // cannot use it.
        conn.close();

        return tableInfo;
    }

    /**
     * 获得表中列对应的信息
     *
     * @param tableName 表名
     * @return 列信息
     * @throws SQLException
     */
    public List<ColumnInfo> getTableColumnInfo(String tableName) throws SQLException {
        // table_schema = database() limits matches to the connection's current database, and
        // ordinal_position keeps the table's own column order.
        String sql = "select column_name, data_type, column_comment, extra from information_schema.columns where table_name = ? and table_schema = (select database()) order by ordinal_position";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, tableName);
        ResultSet rs = stmt.executeQuery();
        List<ColumnInfo> columnInfos = new ArrayList<>();
        while (rs.next()) {
            String columnName = rs.getString(1);
            String dataType = rs.getString(2);
            String columnComment = rs.getString(3);
            ColumnInfo columnInfo = new ColumnInfo();
            columnInfo.setColumnName(columnName);
            columnInfo.setDataType(dataType);
            columnInfo.setColumnComment(columnComment);
            columnInfos.add(columnInfo);
        }
        // Closing the statement also closes its result set under JDBC.
        stmt.close();
        return columnInfos;
    }

    /**
     * 获得表对应的信息
     *
     * @param tableName 表名
     * @return 表信息
     * @throws SQLException
     */
    public TableInfo getTableInfo(String tableName) throws SQLException {
        // Only tables with a non-empty comment match, so a table without a comment yields an empty
        // TableInfo rather than an error.
        String sql = "select table_name, table_comment, create_time, update_time from information_schema.tables where table_comment <> '' and table_schema = (select database()) and table_name = ?";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, tableName);
        ResultSet rs = stmt.executeQuery();

        TableInfo tableInfo = new TableInfo();

        // If no row matches, tableName and tableComment stay unset; with several rows, the last
        // one read wins.
        while (rs.next()) {
            String dataTableName = rs.getString(1);
            String tableComment = rs.getString(2);

            tableInfo.setTableName(dataTableName);
            tableInfo.setTableComment(tableComment);
        }
        stmt.close();

        return tableInfo;
    }
}
