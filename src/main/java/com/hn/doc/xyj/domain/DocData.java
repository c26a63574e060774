/*
 * One parameter node in a doc. The type defaults to string, and children hold nested
 * sub-parameters for object and array types.
 */
package com.hn.doc.xyj.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 文档中的参数（请求头、请求参数、返回参数）
 */
@Data
public class DocData {
    /** 参数名 */
    private String name;
    /** 类型 string/object/array[object] */
    private String type = "string";
    /** 说明 */
    private String description;
    /** 子参数 */
    private List<DocData> children = new ArrayList<>();

    /**
     * Leaves type at string and children empty; callers change type for nested parameters.
     */
    public static DocData create(String name, String description) {
        DocData docData = new DocData();
        docData.setName(name);
        docData.setDescription(description);
        return docData;
    }

    public void addChildren(List<DocData> children) {
        // Appends to the existing children instead of replacing them.
        this.children.addAll(children);
    }
}
