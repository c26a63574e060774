/*
 * Stand-in for the DingTalk open API (oapi.dingtalk.com), used by the tests and the README
 * example; not part of the library. It knows the apps in `apps` and issues expiring access
 * tokens for them, takes group robot messages (checking the signature of robots with a
 * secret), and holds one in-memory organisation: departments, users, roles, login codes and
 * check-in records, read and changed by the user, department, role and check-in calls.
 * One instance per JVM, since the library keeps the access token it was given.
 */
package com.hn.stubs;

import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class DingStub {

    public static final String APP_KEY = "ding-app";
    public static final String APP_SECRET = "ding-secret";
    private static DingStub instance;

    /** Known apps: appkey to appsecret. */
    public final Map<String, String> apps = new HashMap<>();
    /** expires_in (seconds) of the tokens issued from now on. */
    public long expiresIn = 7200;
    /** Number of tokens issued. */
    public int tokensIssued;
    private final Map<String, Long> tokens = new HashMap<>();
    /** How far (ms) a signed robot message's timestamp may be from now. */
    public long signWindow = 3600_000;
    /** Robots: access_token to secret (null: unsigned). */
    public final Map<String, String> robots = new HashMap<>();
    /** Texts each robot received, by its access_token. */
    public final Map<String, List<String>> messages = new HashMap<>();
    /** Login codes: code to userid. */
    public final Map<String, String> authCodes = new HashMap<>();
    private final Map<Long, JSONObject> depts = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final List<JSONObject> roleGroups = new ArrayList<>();
    private final Map<Long, List<String>> roleUsers = new HashMap<>();
    private final List<JSONObject> checkins = new ArrayList<>();
    private long ids = 100;

    public static synchronized DingStub start() {
        if (instance == null) {
            instance = new DingStub();
            instance.apps.put(APP_KEY, APP_SECRET);
            instance.depts.put(1L, JSONUtil.createObj().set("id", 1L).set("name", "根部门"));
            StubServer.route("oapi.dingtalk.com", instance::handle);
        }
        return instance;
    }

    /** Adds a role (in a group of that name) held by the users; returns its id. */
    public synchronized long addRole(String group, String name, String... userIds) {
        JSONObject g = roleGroups.stream().filter(x -> group.equals(x.getStr("name"))).findFirst().orElse(null);
        if (g == null) {
            g = JSONUtil.createObj().set("groupId", ++ids).set("name", group).set("roles", new JSONArray());
            roleGroups.add(g);
        }
        long id = ++ids;
        g.getJSONArray("roles").add(JSONUtil.createObj().set("id", id).set("name", name));
        roleUsers.put(id, new ArrayList<>(Arrays.asList(userIds)));
        return id;
    }

    /** Records a check-in of userid at time (ms). */
    public synchronized void addCheckin(String userid, long time, String place) {
        checkins.add(JSONUtil.createObj().set("userid", userid).set("checkin_time", time).set("place", place));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = Http.body(exchange);
        JSONObject p = new JSONObject(Http.query(exchange));
        if (body.startsWith("{")) {
            p.putAll(JSONUtil.parseObj(body));
        }
        Object answer;
        if ("/gettoken".equals(path)) {
            answer = token(p);
        } else if ("/robot/send".equals(path)) {
            answer = robot(p);
        } else if (tokens.getOrDefault(p.getStr("access_token", ""), 0L) < System.currentTimeMillis()) {
            answer = error(40014, "不合法的access_token");
        } else {
            answer = org(path, p);
        }
        Http.json(exchange, answer == null ? 404 : 200, answer == null ? error(404, "no such api") : answer);
    }

    private JSONObject token(JSONObject p) {
        String secret = apps.get(p.getStr("appkey", ""));
        if (secret == null || !secret.equals(p.getStr("appsecret"))) {
            return error(40089, "不合法的corpid或corpsecret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + expiresIn * 1000);
        tokensIssued++;
        return ok().set("access_token", token).set("expires_in", expiresIn);
    }

    private JSONObject robot(JSONObject p) {
        String token = p.getStr("access_token", "");
        if (!robots.containsKey(token)) {
            return error(300001, "token is not exist");
        }
        String secret = robots.get(token);
        if (secret != null) {
            long timestamp = p.getLong("timestamp", 0L);
            String sign = new HMac(HmacAlgorithm.HmacSHA256, secret.getBytes(StandardCharsets.UTF_8))
                    .digestBase64(timestamp + "\n" + secret, false);
            if (Math.abs(System.currentTimeMillis() - timestamp) > signWindow || !sign.equals(p.getStr("sign"))) {
                return error(310000, "sign not match");
            }
        }
        JSONObject text = p.getJSONObject("text");
        // Only msgtype text is accepted, and anything else gets 300005. The real robot API also
        // takes link, markdown, actionCard and feedCard messages.
        if (!"text".equals(p.getStr("msgtype")) || text == null || text.getStr("content") == null) {
            return error(300005, "content is empty");
        }
        messages.computeIfAbsent(token, k -> new ArrayList<>()).add(text.getStr("content"));
        return ok();
    }

    private JSONObject org(String path, JSONObject p) {
        JSONObject user = users.get(p.getStr("userid", ""));
        switch (path) {
            case "/user/getuserinfo":
                String userid = authCodes.get(p.getStr("code", ""));
                return userid == null ? error(40078, "不存在的临时授权码")
                        : ok().set("userid", userid).set("is_sys", false).set("sys_level", "0");
            case "/user/get":
                return user == null ? noUser() : JSONUtil.parseObj(user.toString()).set("errcode", 0).set("errmsg", "ok");
            case "/user/get_by_mobile":
                user = users.values().stream().filter(u -> u.getStr("mobile").equals(p.getStr("mobile"))).findFirst().orElse(null);
                return user == null ? noUser() : ok().set("userid", user.getStr("userid"));
            case "/user/create":
            case "/user/update":
                return saveUser(path.endsWith("create") ? null : user, p);
            case "/user/delete":
                if (user == null) {
                    return noUser();
                }
                users.remove(user.getStr("userid"));
                return ok();
            case "/user/getDeptMember":
            case "/user/simplelist":
            case "/user/listbypage":
                Long deptId = p.getLong(path.endsWith("Member") ? "deptId" : "department_id");
                if (!depts.containsKey(deptId)) {
                    return noDept();
                }
                List<JSONObject> members = users.values().stream()
                        .filter(u -> u.getJSONArray("department").toList(Long.class).contains(deptId)).collect(Collectors.toList());
                if (path.endsWith("Member")) {
                    return ok().set("userIds", members.stream().map(u -> u.getStr("userid")).collect(Collectors.toList()));
                }
                if ("entry_desc".equals(p.getStr("order"))) {
                    Collections.reverse(members);
                }
                List<JSONObject> page = page(members, p.getLong("offset", 0L), p.getLong("size", 100L));
                if (path.endsWith("simplelist")) {
                    page = page.stream().map(u -> JSONUtil.createObj().set("userid", u.get("userid")).set("name", u.get("name"))).collect(Collectors.toList());
                }
                return ok().set("userlist", page).set("hasMore", more(members, p));
            case "/department/list":
                Long parent = p.getLong("id", 1L);
                return !depts.containsKey(parent) ? noDept() : ok().set("department", children(parent, p.getBool("fetch_child", false)));
            case "/department/create":
            case "/department/update":
                return saveDept(path.endsWith("create"), p);
            case "/department/delete":
                Long id = p.getLong("id");
                if (id == null || id == 1L || !depts.containsKey(id)) {
                    return noDept();
                }
                if (!children(id, false).isEmpty()) {
                    return error(60006, "该部门下存在子部门");
                }
                if (users.values().stream().anyMatch(u -> u.getJSONArray("department").toList(Long.class).contains(id))) {
                    return error(60005, "部门中存在员工");
                }
                depts.remove(id);
                return ok();
            case "/topapi/role/list":
                return ok().set("result", JSONUtil.createObj().set("list", page(roleGroups, p.getLong("offset", 0L), p.getLong("size", 20L)))
                        .set("hasMore", more(roleGroups, p)));
            case "/topapi/role/simplelist":
                List<String> holders = roleUsers.get(p.getLong("role_id"));
                if (holders == null) {
                    return error(60001, "角色不存在");
                }
                List<JSONObject> list = holders.stream().filter(users::containsKey)
                        .map(u -> JSONUtil.createObj().set("userid", u).set("name", users.get(u).get("name"))).collect(Collectors.toList());
                return ok().set("result", JSONUtil.createObj().set("list", page(list, p.getLong("offset", 0L), p.getLong("size", 20L)))
                        .set("hasMore", more(list, p)));
            case "/topapi/checkin/record/get":
                if (p.getLong("size", 0L) > 100 || p.getStr("userid_list", "").isEmpty()) {
                    return error(400002, "参数错误");
                }
                List<String> userIds = Arrays.asList(p.getStr("userid_list").split(","));
                List<JSONObject> records = checkins.stream()
                        .filter(c -> userIds.contains(c.getStr("userid")) && c.getLong("checkin_time") >= p.getLong("start_time")
                                && c.getLong("checkin_time") <= p.getLong("end_time"))
                        .sorted(Comparator.comparing(c -> c.getLong("checkin_time"))).collect(Collectors.toList());
                long cursor = p.getLong("cursor", 0L);
                JSONObject result = JSONUtil.createObj().set("page_list", page(records, cursor, p.getLong("size")));
                return ok().set("result", more(records, p) ? result.set("next_cursor", cursor + p.getLong("size")) : result);
            default:
                return null;
        }
    }

    private JSONObject saveUser(JSONObject user, JSONObject p) {
        String mobile = p.getStr("mobile");
        if (users.values().stream().anyMatch(u -> u != user && u.getStr("mobile").equals(mobile))) {
            return error(60104, "手机号码在公司中已存在");
        }
        JSONArray department = p.getJSONArray("department");
        if (department != null && !depts.keySet().containsAll(department.toList(Long.class))) {
            return noDept();
        }
        JSONObject saved = user;
        if (saved == null) {
            if (p.getStr("name", "").isEmpty() || mobile == null || department == null) {
                return error(40019, "缺少参数");
            }
            // The userid is always generated here, and any userid in the request is ignored. The
            // real user/create lets the caller choose it.
            saved = JSONUtil.createObj().set("userid", "user" + (++ids)).set("active", true);
            users.put(saved.getStr("userid"), saved);
        }
        for (String key : new String[]{"name", "mobile", "department"}) {
            if (p.get(key) != null) {
                saved.set(key, p.get(key));
            }
        }
        return ok().set("userid", saved.getStr("userid"));
    }

    private JSONObject saveDept(boolean create, JSONObject p) {
        JSONObject dept = create ? null : depts.get(p.getLong("id"));
        Long parent = create ? p.getLong("parentid") : dept == null ? null : dept.getLong("parentid");
        String name = p.getStr("name");
        if (create ? !depts.containsKey(parent) : dept == null) {
            return noDept();
        }
        if (name == null || children(parent, false).stream().anyMatch(d -> d != dept && name.equals(d.getStr("name")))) {
            return error(60008, "父部门下该部门名称已存在");
        }
        JSONObject saved = create ? JSONUtil.createObj().set("id", ++ids).set("parentid", parent) : dept;
        depts.put(saved.getLong("id"), saved.set("name", name));
        return ok().set("id", saved.getLong("id"));
    }

    private List<JSONObject> children(Long parent, boolean all) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : depts.values()) {
            if (Objects.equals(parent, d.getLong("parentid"))) {
                list.add(d);
                if (all) {
                    list.addAll(children(d.getLong("id"), true));
                }
            }
        }
        return list;
    }

    private static <T> List<T> page(List<T> all, long offset, long size) {
        return all.subList((int) Math.min(offset, all.size()), (int) Math.min(offset + size, all.size()));
    }

    private static boolean more(List<?> all, JSONObject p) {
        return p.getLong("cursor", p.getLong("offset", 0L)) + p.getLong("size", 20L) < all.size();
    }

    private static JSONObject ok() {
        return JSONUtil.createObj().set("errcode", 0).set("errmsg", "ok");
    }

    private static JSONObject error(int code, String message) {
        return JSONUtil.createObj().set("errcode", code).set("errmsg", message);
    }

    private static JSONObject noUser() {
        return error(60121, "找不到该用户");
    }

    private static JSONObject noDept() {
        return error(60003, "部门不存在");
    }
}
