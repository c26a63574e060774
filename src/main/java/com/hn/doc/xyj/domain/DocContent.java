/*
 * Content of one API doc: URL, method, data type and description, plus three DocData lists for
 * headers, request arguments and response arguments. The lists start empty, and the methods named
 * like setters append to them instead of replacing them, so repeated calls accumulate entries.
 */
package com.hn.doc.xyj.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * 接口文档内容
 */
@Data
public class DocContent {
    /** 请求地址 */
    private String url;
    /** 请求方法 GET/POST/PUT/DELETE */
    private String requestMethod;
    /** 请求数据类型，如JSON */
    private String dataType;
    /** 描述 */
    private String description;
    /** 请求头 */
    private List<DocData> requestHeaders = new ArrayList<>();
    /** 请求参数 */
    private List<DocData> requestArgs = new ArrayList<>();
    /** 返回参数 */
    private List<DocData> responseArgs = new ArrayList<>();

    /**
     * 添加请求头
     */
    public void setRequestHeaderArg(DocData header) {
        requestHeaders.add(header);
    }

    /**
     * 添加请求参数
     */
    public void setRequestArgs(List<DocData> args) {
        // Adds to the existing list; a null list throws from addAll.
        requestArgs.addAll(args);
    }

    /**
     * 添加一个返回参数
     */
    public void setResponseArg(DocData arg) {
        responseArgs.add(arg);
    }

    /**
     * 添加多个返回参数
     */
    public void setResponseArgs(DocData... args) {
        // The varargs are wrapped with Arrays.asList; calling with no arguments adds nothing.
        responseArgs.addAll(Arrays.asList(args));
    }
}
