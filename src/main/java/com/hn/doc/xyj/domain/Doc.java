/*
 * Describes one document, either a folder or an HTTP API doc, and turns it into form fields with
 * build.
 */
package com.hn.doc.xyj.domain;

import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 小幺鸡文档（文件夹或接口文档）
 */
@Data
@Accessors(chain = true)
public class Doc {
    /** 文档名称 */
    private String name;
    /** 项目id */
    private String projectId;
    /** 类型 sys.folder/sys.http */
    private String type;
    /** 上级文件夹id */
    private String parentId;
    /** 文档id，更新时使用 */
    private String docId;
    /** 文档内容 */
    private DocContent content;

    /**
     * 文档接口的表单，空值不提交，内容为JSON文本
     */
    public Map<String, Object> build() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("projectId", projectId);
        map.put("type", type);
        map.put("parentId", parentId);
        // The content object is sent as a JSON string because form values are plain text.
        map.put("content", content == null ? null : JSONUtil.toJsonStr(content));
        // Unset fields are dropped so they are left out of the form; docId is never put in the
        // map, even when it is set.
        map.values().removeIf(v -> v == null);
        return map;
    }
}
