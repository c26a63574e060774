/*
 * Generates Java source files from FreeMarker templates, filling the template model with a table's
 * metadata read through TableUtils. The db factories build either a generator backed by table
 * access or one that holds a ready-made data map, and the fluent setters then set the author, the
 * output directory and the template directory. genCode checks its inputs and renders the "domain"
 * template for one table. genCodeByTemplateNameAndTableName builds the model for a table and
 * stores it in the shared data field, which genCodeByTemplateName renders into targetPath plus the
 * file name and also prints to the console. printSql builds a select statement that lists every
 * column of a table.
 */
package com.hn.utils.generate;

import cn.hutool.core.util.StrUtil;

import com.hn.utils.AssertUtils;
import com.hn.utils.table.ColumnInfo;
import com.hn.utils.table.TableInfo;
import com.hn.utils.table.TableUtils;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 描述：数据库实体生成器
 */
public class GenDomain {

    /**
     * 模板目录
     */
    private String templatePath;

    /**
     * 生成的文件放置目录
     */
    private String targetPath;

    /**
     * 作者
     */
    private String author;

    /**
     * TableUtils
     */
    private TableUtils tableUtils;

    /**
     * 模板数据
     */
    private Map<String, Object> data;

    /**
     * A generator built here can read table metadata, which genCode, printSql and
     * genCodeByTemplateNameAndTableName all need.
     */
    public static GenDomain db(String jdbcUrl, String userName, String password) {
        TableUtils tableUtil = new TableUtils(jdbcUrl, userName, password);
        return new GenDomain(tableUtil);
    }

    public static GenDomain db(DataSource dataSource) {
        TableUtils tableUtil = new TableUtils(dataSource);
        return new GenDomain(tableUtil);
    }

    /**
     * No TableUtils is set, so only genCodeByTemplateName fits this generator; it renders the
     * given map as it stands.
     */
    public static GenDomain db(Map<String, Object> data) {
        return new GenDomain(data);
    }

    private GenDomain(TableUtils tableUtils) {
        this.tableUtils = tableUtils;
    }

    private GenDomain(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * 作者
     *
     * @param author
     * @return GenDomain
     */
    public GenDomain author(String author) {
        this.author = author;
        return this;
    }

    /**
     * The path is joined to the file name by plain concatenation, so it needs a trailing
     * separator: "out/" gives out/User.java, while "out" gives outUser.java.
     */
    public GenDomain targetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    /**
     * 模板目录
     *
     * @param templatePath
     * @return GenDomain
     */
    public GenDomain templatePath(String templatePath) {
        this.templatePath = templatePath;
        return this;
    }

    /**
     * 根据表名生成实体类
     *
     * @param tableName
     * @throws SQLException
     * @throws IOException
     * @throws TemplateException
     */
    public void genCode(String tableName) throws SQLException, IOException, TemplateException {
        // Each check throws IllegalArgumentException with its message, and a blank table name or
        // path fails just as null does.
        AssertUtils.notNull(tableUtils, "请先连接数据库");
        AssertUtils.notNull(tableName, "数据表tableName不能为空");
        AssertUtils.notNull(targetPath, "生成目录targetPath不能为空");

        genPojo(tableName);
    }

    /**
     * 打印sql
     *
     * @param tableName
     * @param aliasName
     * @return String
     * @throws SQLException
     */
    public String printSql(String tableName, String aliasName) throws SQLException {
        // Needs a table-backed generator; the column order of the select follows the list returned
        // here.
        TableInfo table = tableUtils.getTable(tableName);
        List<ColumnInfo> columns = table.getColumns();

        // With alias "u" and columns id and name this gives "select u.id,u.name from user u"; with
        // a blank alias it gives "select id,name from user".
        boolean flag = StrUtil.isNotBlank(aliasName);

        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo columnInfo = columns.get(i);
            String columnName = columnInfo.getColumnName();
            // 如果是多表查询
            if (flag) {
                columnName = aliasName.concat(".").concat(columnName);
            }
            sql.append(columnName);
            // The comma goes only between columns, so the last column has none.
            if (i < columns.size() - 1) {
                sql.append(",");
            }
        }
        sql.append(" from ").append(tableName);
        if (StrUtil.isNotBlank(aliasName)) {
            sql.append(" ").append(aliasName);
        }

        System.out.println(sql);

        return String.valueOf(sql);
    }

    /**
     * 生成实体类
     *
     * @param tableName
     * @throws IOException
     * @throws TemplateException
     */
    private void genPojo(String tableName) throws SQLException, IOException, TemplateException {
        // 生成实体类
        genCodeByTemplateNameAndTableName(tableName, "domain");
    }

    public void genCodeByTemplateNameAndTableName(String tableName, String templateName) throws SQLException, IOException, TemplateException {
        // Model keys the templates can read: author, modelNameUpperCamel, modelNameLowerCamel,
        // tableComment, columns and primaryKey.
        Map<String, Object> data = new HashMap<>(3);
        data.put("author", author);
        // 获取 数据模型 驼峰名称  java
        String modelNameUpperCamel = TableUtils.nameConvertUpperCamel(tableName);
        data.put("modelNameUpperCamel", modelNameUpperCamel);
        // 获取 变量小驼峰名称
        data.put("modelNameLowerCamel", TableUtils.nameConvertLowerCamel(tableName));

        TableInfo table = tableUtils.getTable(tableName);
        data.put("tableComment", table.getTableComment());
        data.put("columns", table.getColumns());
        // 主键
        data.put("primaryKey", table.getPrimaryKey());

        // The output is therefore <UpperCamelName>.java directly under targetPath.
        String fileName = data.get("modelNameUpperCamel") + ".java";

        // 模板渲染使用的是成员变量 data
        this.data = data;
        // This replaces any map given to db(Map), so later renders use this table's model.
        genCodeByTemplateName(templateName, fileName);

    }

    public void genCodeByTemplateName(String templateName, String fileName) throws IOException, TemplateException {
        // 获取Configuration
        Configuration cfg = getConfiguration();

        File file = new File(targetPath + fileName);
        // Missing parent directories are created before the writer opens the file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        StringWriter sw = new StringWriter();
        // try-with-resources closes the writer, so the file is flushed before the second render.
        try (FileWriter writer = new FileWriter(file)) {
            cfg.getTemplate(templateName + ".ftl").process(data, writer);
        }
        // A second render into memory supplies the text printed below; the template is fetched
        // again from the same configuration.
        cfg.getTemplate(templateName + ".ftl").process(data, sw);
        System.out.println(fileName + " 生成成功");

        System.out.println(sw.toString());
    }

    /**
     * 获取Configuration实体
     *
     * @return
     */
    private Configuration getConfiguration() {
        // A fresh configuration is built on each call, so a templatePath set later takes effect on
        // the next render.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
        // A non-blank templatePath is a filesystem directory; otherwise templates load from the
        // /template folder on the classpath.
        if (StrUtil.isNotBlank(templatePath)) {
            File file = new File(templatePath);
            try {
                cfg.setDirectoryForTemplateLoading(file);
            } catch (IOException e) {
                // A directory that can't be used is reported as an unchecked exception that keeps
                // the IOException as its cause.
                throw new RuntimeException("生成domain失败 找不到" + templatePath, e);
            }
        } else {
            cfg.setClassForTemplateLoading(GenDomain.class, "/template");
        }

        cfg.setDefaultEncoding("UTF-8");
        // With this handler, errors inside a template are skipped and rendering goes on, so a bad
        // expression leaves a gap in the output rather than failing.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.IGNORE_HANDLER);
        return cfg;
    }

}
