/*
 * Reads a class's Java source file with JavaParser and collects each non-static field name
 * together with the text of the comment above it into a DomainParse. The file is found through the
 * outermost enclosing class, because nested classes live in their top-level class's file. It is
 * looked up under the root set by doc.xyj.sourcePath, or under src/main/java relative to the
 * working directory when that key is blank. A missing file, a parse failure or a type that cannot
 * be found is logged and yields null instead of an exception.
 */
package com.hn.doc.xyj.parse;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.hn.config.HnConfigUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Optional;

/**
 * 从源码解析实体类字段的注释
 */
public class ParseUtils {
    private static final Log log = LogFactory.get();

    /** 源码根目录配置key，未配置时为工作目录下的src/main/java */
    public static final String CONFIG_KEY = "doc.xyj.sourcePath";

    private ParseUtils() {
    }

    /**
     * 解析类声明的字段（静态字段除外）及字段上方的注释
     * @param clazz 实体类
     * @return 解析结果，读不到源码时为null
     */
    public static DomainParse domain(Class<?> clazz) {
        Class<?> topClass = clazz;
        // Walks outward to the top-level class; for Outer.Inner the file to read is Outer.java.
        while (topClass.getEnclosingClass() != null) {
            topClass = topClass.getEnclosingClass();
        }
        String sourcePath = StrUtil.blankToDefault(HnConfigUtils.getConfig(CONFIG_KEY), "src/main/java");
        // For example, com.a.Outer under the default root resolves to
        // src/main/java/com/a/Outer.java.
        File file = new File(sourcePath, topClass.getName().replace('.', '/') + ".java");
        try {
            CompilationUnit unit = StaticJavaParser.parse(file);
            // Matching uses the canonical name, so a nested type such as com.a.Outer.Inner is
            // found inside its top-level file rather than stopping at Outer.
            Optional<TypeDeclaration<?>> type = unit.findFirst(TypeDeclaration.class,
                    t -> t.getFullyQualifiedName().filter(clazz.getCanonicalName()::equals).isPresent())
                    .map(t -> (TypeDeclaration<?>) t);
            if (!type.isPresent()) {
                log.error("源码中找不到类:{}", clazz.getName());
                return null;
            }
            DomainParse domainParse = new DomainParse();
            for (FieldDeclaration declaration : type.get().getFields()) {
                if (declaration.isStatic()) {
                    continue;
                }
                // One comment is read per declaration and shared by all of its variables, so int
                // a, b; gives both fields the same comment; a field with no comment gets null.
                String comment = declaration.getComment().map(ParseUtils::text).orElse(null);
                for (VariableDeclarator variable : declaration.getVariables()) {
                    DomainParse.Field field = new DomainParse.Field();
                    field.setName(variable.getNameAsString());
                    field.setComment(comment);
                    domainParse.getFieldList().add(field);
                }
            }
            return domainParse;
        } catch (FileNotFoundException | ParseProblemException e) {
            log.error("源码解析失败:{} {}", file, e.getMessage());
            return null;
        }
    }

    private static String text(Comment comment) {
        String text = comment.isJavadocComment()
                ? comment.asJavadocComment().parse().getDescription().toText() : comment.getContent();
        return text.trim();
    }
}
