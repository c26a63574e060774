/*
 * Project to create in the document service, holding a name and a permission, which build converts
 * into form fields.
 */
package com.hn.doc.xyj.domain;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 小幺鸡项目
 */
@Data
@Accessors(chain = true)
public class Project {
    /** 项目名称 */
    private String name;
    /** 权限 PUBLIC/PRIVATE */
    private String permission;

    /**
     * 创建项目接口的表单
     */
    public Map<String, Object> build() {
        // Unlike Doc.build, null values stay in the map.
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("permission", permission);
        return map;
    }
}
