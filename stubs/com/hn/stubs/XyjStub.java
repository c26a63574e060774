/*
 * Stand-in for a xiaoyaoji API-doc server (login, projects, docs and folders, project globals),
 * used by the tests and the README example; not part of the library. It knows one user, keeps
 * sessions, projects and docs in memory, and answers {code:0, data} or {code, errorMsg}.
 */
package com.hn.stubs;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a local server whose handle method answers with HTTP 200 and JSON whose code carries the
 * outcome. POST /login or cookie() adds a session id, and every other route needs a JSESSIONID
 * cookie holding one, else code 401. A failed check becomes code 1 with its message, and an
 * unknown route becomes code 404. Creating a project also creates a default sys.http doc in it,
 * and a doc's parentId must name a sys.folder of the same project.
 */
public class XyjStub {

    /** The server's base URL. */
    public final String url;
    /** Projects by id: name, permission, environment. */
    public final Map<String, Map<String, String>> projects = new ConcurrentHashMap<>();
    /** Docs and folders by id: name, projectId, type, parentId, content. */
    public final Map<String, Map<String, String>> docs = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final String email;
    private final String password;

    private XyjStub(String email, String password) {
        this.email = email;
        this.password = password;
        this.url = StubServer.local(this::handle);
    }

    /** Starts a server that knows the user with this email and password. */
    public static XyjStub start(String email, String password) {
        return new XyjStub(email, password);
    }

    /** A session cookie of the known user, as copied from a browser. */
    public String cookie() {
        String session = IdUtil.fastSimpleUUID();
        sessions.add(session);
        return "JSESSIONID=" + session;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = Http.form(exchange);
        JSONObject answer = new JSONObject().set("code", 0);
        try {
            if ("POST".equals(method) && "/login".equals(path)) {
                check(email.equals(form.get("email")) && password.equals(form.get("password")), "邮箱或密码错误");
                exchange.getResponseHeaders().add("Set-Cookie", cookie() + "; Path=/; HttpOnly");
            } else if (!loggedIn(exchange)) {
                answer.set("code", 401).set("errorMsg", "请先登录");
            } else if ("POST".equals(method) && "/project".equals(path)) {
                check(StrUtil.isNotBlank(form.get("name")) && Arrays.asList("PUBLIC", "PRIVATE").contains(form.get("permission")), "参数错误");
                String projectId = IdUtil.fastSimpleUUID();
                projects.put(projectId, new ConcurrentHashMap<>(form));
                form.put("projectId", projectId);
                form.put("name", "默认文档");
                form.put("type", "sys.http");
                answer.set("data", new JSONObject().set("projectId", projectId).set("docId", createDoc(form)));
            } else if ("POST".equals(method) && "/doc".equals(path)) {
                answer.set("data", createDoc(form));
            } else if ("POST".equals(method) && path.startsWith("/doc/")) {
                Map<String, String> doc = doc(path);
                check(!form.containsKey("content") || JSONUtil.isTypeJSONObject(form.get("content")), "文档内容格式错误");
                doc.putAll(form);
            } else if ("DELETE".equals(method) && path.startsWith("/doc/")) {
                String id = path.substring(5);
                doc(path);
                docs.remove(id);
                docs.values().removeIf(d -> id.equals(d.get("parentId")));
            } else if ("POST".equals(method) && path.startsWith("/project/global/")) {
                Map<String, String> project = projects.get(path.substring(16));
                check(project != null, "项目不存在");
                check(JSONUtil.isTypeJSONArray(form.get("environment")), "环境变量格式错误");
                project.put("environment", form.get("environment"));
            } else {
                answer.set("code", 404).set("errorMsg", "接口不存在");
            }
        } catch (IllegalArgumentException e) {
            answer.set("code", 1).set("errorMsg", e.getMessage());
        }
        Http.json(exchange, 200, answer);
    }

    private String createDoc(Map<String, String> form) {
        check(projects.containsKey(form.get("projectId")), "项目不存在");
        check(StrUtil.isNotBlank(form.get("name")), "文档名称不能为空");
        check(Arrays.asList("sys.folder", "sys.http").contains(form.get("type")), "文档类型错误");
        String parentId = form.get("parentId");
        if (parentId != null) {
            Map<String, String> parent = docs.get(parentId);
            check(parent != null && "sys.folder".equals(parent.get("type"))
                    && parent.get("projectId").equals(form.get("projectId")), "上级文件夹不存在");
        }
        String id = IdUtil.fastSimpleUUID();
        docs.put(id, new ConcurrentHashMap<>(form));
        return id;
    }

    private Map<String, String> doc(String path) {
        Map<String, String> doc = docs.get(path.substring(5));
        check(doc != null, "文档不存在");
        return doc;
    }

    private boolean loggedIn(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList());
        for (String header : headers) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if ("JSESSIONID".equals(pair[0]) && pair.length == 2 && sessions.contains(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
