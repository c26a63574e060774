/*
 * Tests the code generator against a live database: before all tests it creates two fixed tables,
 * then checks the table metadata TableUtils reads, the naming helpers, the entity file genCode
 * writes, the select statement printSql builds and the freemarker template route. GenDomain is
 * always set up through a fluent chain of db(...), then options such as author, templatePath and
 * targetPath, then one generating call. The last test also pins the exact messages given when the
 * target path or the connection is missing.
 */
package com.hn.utils.generate;

import static com.hn.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.io.FileUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.simple.SimpleDataSource;
import com.hn.utils.table.TableInfo;
import com.hn.utils.table.TableUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenDomainTest {

    static final String TABLE = "hn_codegen_test";

    @TempDir
    File dir;

    @BeforeAll
    static void tables() throws Exception {
        Db db = Db.use(new SimpleDataSource(DB_URL, DB_USER, DB_PASSWORD));
        // "if not exists" lets repeated runs share the same database without failing. The column
        // order matters, because the test below reads columns by index: 1 is user_name, 2 is price
        // and 4 is blob_data.
        db.execute("create table if not exists " + TABLE + " (id bigint, user_name varchar(20) comment 'name',"
                + " price decimal(8,2), created datetime, blob_data blob) comment 'codegen test'");
        db.execute("create table if not exists hn_codegen_plain (id int)");
    }

    @Test
    void tableFactsAndNames() throws Exception {
        TableInfo t = new TableUtils(DB_URL, DB_USER, DB_PASSWORD).getTable(TABLE);
        assertEquals("codegen test", t.getTableComment());
        assertEquals("id", t.getPrimaryKey().getColumnName());
        assertEquals("userName", t.getColumns().get(1).getAttrname());
        assertEquals("BigDecimal", t.getColumns().get(2).getAttrType());
        // blob_data is expected to get no Java type at all, rather than a fallback type.
        assertNull(t.getColumns().get(4).getAttrType());
        // A table that is created without a comment is expected to come back with a null table
        // name.
        assertNull(new TableUtils(DB_URL, DB_USER, DB_PASSWORD).getTable("hn_codegen_plain").getTableName());

        assertEquals("productClazz", TableUtils.nameConvertLowerCamel("Product_clazz"));
        assertEquals("ProductClazzA", TableUtils.nameConvertUpperCamel("product_clazz_a"));
        // An input made only of underscores leaves no word to capitalise, so the expected result
        // is the empty string.
        assertEquals("", TableUtils.nameConvertUpperCamel("__"));
    }

    @Test
    void genCodeWritesEntity() throws Exception {
        // The path is given with a trailing "/", and the file name is the upper camel form of the
        // table name: hn_codegen_test becomes HnCodegenTest.java.
        GenDomain.db(DB_URL, DB_USER, DB_PASSWORD).author("me").targetPath(dir + "/").genCode(TABLE);
        String code = FileUtil.readString(new File(dir, "HnCodegenTest.java"), StandardCharsets.UTF_8);
        assertFalse(isOpen(new File(dir, "HnCodegenTest.java")));
        assertTrue(code.contains("public class HnCodegenTest {"), code);
        for (String field : new String[]{"Long id;", "String userName;", "BigDecimal price;", "Date created;"}) {
            assertTrue(code.contains("private " + field), field);
        }
    }

    @Test
    void printSql() throws Exception {
        String cols = "id,user_name,price,created,blob_data";
        assertEquals("select " + cols + " from " + TABLE,
                GenDomain.db(new SimpleDataSource(DB_URL, DB_USER, DB_PASSWORD)).printSql(TABLE, null));
        // The regex prefixes every column name with the alias, so "id,user_name" becomes
        // "u.id,u.user_name", and the alias is also appended after the table name.
        assertEquals("select " + cols.replaceAll("(\\w+)", "u.$1") + " from " + TABLE + " u",
                GenDomain.db(DB_URL, DB_USER, DB_PASSWORD).printSql(TABLE, "u"));
    }

    @Test
    void templateFromMapAndRefusals() throws Exception {
        FileUtil.writeUtf8String("Hi ${name}", new File(dir, "hello.ftl"));
        // A map in place of a connection supplies the model for the template: "Hi ${name}" renders
        // to "Hi you" in out/hi.txt, and the out folder is not created first.
        GenDomain.db(Collections.singletonMap("name", "you")).templatePath(dir.getPath())
                .targetPath(dir + "/out/").genCodeByTemplateName("hello", "hi.txt");
        assertEquals("Hi you", FileUtil.readUtf8String(new File(dir, "out/hi.txt")));

        // With a connection but no targetPath, genCode refuses with the target path message.
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> GenDomain.db(DB_URL, DB_USER, DB_PASSWORD).genCode(TABLE));
        assertEquals("生成目录targetPath不能为空", e.getMessage());
        // With a targetPath but only a map, genCode refuses with the connect-first message.
        e = assertThrows(IllegalArgumentException.class,
                () -> GenDomain.db(Collections.emptyMap()).targetPath("x/").genCode(TABLE));
        assertEquals("请先连接数据库", e.getMessage());
    }
}
