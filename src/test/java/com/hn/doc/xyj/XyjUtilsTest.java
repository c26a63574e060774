/*
 * Documents the sample controllers through XyjUtils into a fresh XyjStub and reads the stored docs
 * back as compact strings. setUp points entity parsing at the test sources, logs in, adds custom
 * result fields and creates a project with a prefix environment. Each test then calls doc or
 * docByPackageName and compares the docs in a folder. docs finds the folder by project id and
 * name, and args flattens request and response argument trees into bracketed name:description
 * lists.
 */
package com.hn.doc.xyj;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.hn.doc.xyj.annotation.Api;
import com.hn.doc.xyj.exception.XyjException;
import com.hn.doc.xyj.parse.ParseUtils;
import com.hn.doc.xyj.sample.Dto.AjaxResult;
import com.hn.doc.xyj.sample.controller.UserController;
import com.hn.stubs.XyjStub;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.hn.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.*;

/** API docs of the sample controllers written into the xiaoyaoji stand-in. */
class XyjUtilsTest {

    /**
     * A field initialiser, so each JUnit test instance gets its own stub with an empty doc store.
     */
    final XyjStub stub = XyjStub.start("dev@hn.com", "secret");
    XyjUtils xyj;
    String pid;

    @BeforeEach
    void setUp() {
        // Entity comments are read from source files under this root; failures() points it
        // elsewhere to make parsing fail.
        settings(ParseUtils.CONFIG_KEY, "src/test/java");
        xyj = XyjUtils.create(stub.url, "dev@hn.com", "secret");
        // As the 修改 expectation shows, status and result appear in the responses of a method
        // returning neither AjaxResult nor TableDataInfo, with result holding the fields of the
        // @Api result class.
        xyj.customizeResult(Collections.singletonMap("status", "状态"), "result", "结果");
        // Returns the new project's id and stores the url as the prefix environment variable.
        pid = xyj.project("demo", "http://api.test");
    }

    @Test
    void docWritesAFolderAndADocPerApiMethod() {
        assertTrue(stub.projects.get(pid).get("environment").contains("{\"name\":\"prefix\",\"value\":\"http://api.test\"}"));
        assertTrue(stub.docs.isEmpty());
        xyj.doc(UserController.class, pid);
        // Expected args for UserParam: javadoc, line and block comments all become descriptions,
        // and the list and object fields carry the nested Role fields.
        String user = "[name:姓名,roles:角色<array[object]>{id:角色id},main:主角色<object>{id:角色id}]";
        // Sorted by docs(). list has no token header because of @NotAuth and gets default paging
        // query parameters. Only add, with @RequestBody, is JSON, and hidden, which lacks @Api,
        // has no doc.
        assertEquals(Arrays.asList(
                "修改 PUT $prefix$/user/{id} null [token:用户令牌]" + user + "[status:状态,result:结果{id:角色id}]",
                "列表 GET $prefix$/user/list?pageNum=1&pageSize=10 null [][][total:总记录数,code:消息状态码,msg:消息内容,rows:列表数据{id:角色id}]",
                "删除 DELETE $prefix$/user/{id} null [token:用户令牌][][]",
                "新增 POST $prefix$/user/add JSON [token:用户令牌]" + user + "[code:消息状态码,msg:消息内容,data:数据] 新增一个用户"),
                docs(pid, "用户"));
        // Parent and Child refer to each other, and the expectation shows nesting stops once
        // Parent appears again inside Child.
        xyj.doc(Other.class, pid);
        assertEquals(Arrays.asList("任意 GET $prefix$/other/any null [token:用户令牌][][]", "详情 POST $prefix$/other/info null [token:用户令牌][]"
                + "[code:消息状态码,msg:消息内容,data:数据{children:子<array[object]>{parent:父<object>}}]"), docs(pid, "其它"));
    }

    @Api("其它")
    @RequestMapping("/other")
    static class Other {
        @Api(value = "详情", result = Parent.class)
        @RequestMapping(value = "info", method = RequestMethod.POST)
        public AjaxResult info() {
            return null;
        }

        @Api("任意")
        @RequestMapping("/any")
        public void any() {
        }
    }

    static class Parent {
        /** 子 */
        private List<Child> children;
    }

    static class Child {
        /** 父 */
        private Parent parent;
    }

    @Test
    void docOneMethodOrAWholePackage() {
        // Passing a method name limits the doc to that one method.
        xyj.doc(UserController.class, pid, "list");
        assertEquals(1, docs(pid, "用户").size());
        String other = xyj.project("other", "http://api.test");
        // Every @Api controller in the package goes into the project, each in its own folder.
        xyj.docByPackageName("com.hn.doc.xyj.sample", other);
        assertEquals(4, docs(other, "用户").size());
        assertEquals(Collections.singletonList("首页 GET $prefix$/open/home null [][][code:消息状态码,msg:消息内容,data:数据]"),
                docs(other, "公开"));
    }

    @Api("无")
    static class NoMapping {
    }

    @RequestMapping("/none")
    static class NoApi {
    }

    @Test
    void failures() {
        assertEquals("类上找不到注解@Api", assertThrows(XyjException.class, () -> xyj.doc(NoApi.class, pid)).getMessage());
        assertThrows(XyjException.class, () -> xyj.doc(NoMapping.class, pid));
        // With no sources under this root, the entity parser throws IllegalArgumentException.
        settings(ParseUtils.CONFIG_KEY, "src/none");
        assertEquals("实体类解析失败", assertThrows(IllegalArgumentException.class, () -> xyj.doc(UserController.class, pid)).getMessage());

        // A separate stub, so the failed and cookie-based logins leave this test's stub untouched.
        XyjStub other = XyjStub.start("dev@hn.com", "secret");
        assertEquals("请先登录", assertThrows(XyjException.class,
                () -> XyjUtils.create(other.url, "dev@hn.com", "wrong").project("p", "http://api.test")).getMessage());
        // Creating with a cookie skips the password login.
        assertNotNull(XyjUtils.create(other.url, other.cookie()).project("p", "http://api.test"));
    }

    /** The docs in the project's folder, each as "name method url dataType [headers][args][responses] description". */
    private List<String> docs(String projectId, String folder) {
        // A folder is the doc whose projectId and name match; the first match is taken.
        String folderId = stub.docs.entrySet().stream().filter(e -> e.getValue().get("projectId").equals(projectId)
                && folder.equals(e.getValue().get("name"))).findFirst().get().getKey();
        return stub.docs.values().stream().filter(d -> folderId.equals(d.get("parentId"))).map(d -> {
            JSONObject c = JSONUtil.parseObj(d.get("content"));
            return (d.get("name") + " " + c.getStr("requestMethod") + " " + c.getStr("url") + " " + c.getStr("dataType") + " "
                    + args(c.getJSONArray("requestHeaders")) + args(c.getJSONArray("requestArgs"))
                    + args(c.getJSONArray("responseArgs")) + " " + c.getStr("description")).trim();
        }).sorted().collect(Collectors.toList());
    }

    private static String args(JSONArray args) {
        // Non-string types are shown in angle brackets, and children go in braces with their outer
        // brackets stripped, recursively.
        return args.stream().map(a -> (JSONObject) a).map(a -> a.getStr("name") + ":" + a.getStr("description")
                + ("string".equals(a.getStr("type")) ? "" : "<" + a.getStr("type") + ">")
                + (a.getJSONArray("children").isEmpty() ? "" : "{" + args(a.getJSONArray("children")).replaceAll("^\\[|]$", "") + "}"))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
