/*
 * Holds the marker annotation, the return types and the parameter classes that the doc tests
 * parse; the field comments are what the generated docs show as descriptions.
 */
package com.hn.doc.xyj.sample;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/** What the sample controllers take and return. */
public class Dto {

    @Retention(RetentionPolicy.RUNTIME)
    public @interface NotAuth {
    }

    public static class AjaxResult {
    }

    public static class TableDataInfo {
    }

    public static class UserParam {
        /**
         * Static, and absent from the expected request args, which list only name, roles and main.
         */
        private static final long serialVersionUID = 1L;
        /** 姓名 */
        private String name;
        // 角色
        private List<Role> roles;
        /* 主角色 */
        private Role main;
    }

    public static class Role {
        /**
         * 角色id
         */
        private Long id;
    }
}
