/*
 * Stand-in for the Easemob IM REST host a1.easemob.com (https://a1.easemob.com/{org}/{app}/...),
 * used by the tests and the README example; not part of the library. One in-memory app (ORG/APP):
 * it issues app tokens for its client id and secret (client_credentials) and checks the bearer
 * token on every other call; keeps users (password, nickname, status, friends, blacklist), groups
 * and rooms (owner, members, muted), the messages sent (exported by /chatmessages, filtered by the
 * "timestamp>" query) and chat files (downloaded by uuid and share secret). A refused call answers
 * a non-200 status with the service's error JSON.
 */
package com.hn.stubs;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class EasemobStub {

    public static final String ORG = "hn-org";
    public static final String APP = "hn-app";
    public static final String CLIENT_ID = "YXA6client";
    public static final String CLIENT_SECRET = "YXA6secret";

    /** Seconds a new token is said to live. */
    public volatile long expiresIn = 3600;
    /** The tokens issued, in order. */
    public final List<String> tokens = new ArrayList<>();
    public final Map<String, User> users = new HashMap<>();
    /** Groups and rooms by id. */
    public final Map<String, Group> groups = new HashMap<>();
    public final Map<String, Group> rooms = new HashMap<>();
    /** The messages sent, one entity per target, in order. */
    public final List<JSONObject> messages = new ArrayList<>();
    /** Chat files by uuid: share secret and bytes. */
    private final Map<String, Object[]> files = new HashMap<>();
    private long lastId = 100000;
    private long lastTimestamp;

    public static class User {
        public String password;
        public String nickname;
        public boolean online;
        public final Set<String> friends = new LinkedHashSet<>();
        public final Set<String> blocks = new LinkedHashSet<>();
    }

    public static class Group {
        public String name;
        public String description;
        public String owner;
        public long maxUsers;
        public final Set<String> members = new LinkedHashSet<>();
        public final Set<String> muted = new LinkedHashSet<>();
    }

    public static EasemobStub start() {
        EasemobStub stub = new EasemobStub();
        StubServer.route("a1.easemob.com", stub::handle);
        return stub;
    }

    /** Keeps a chat file; returns its uuid. */
    public synchronized String file(String shareSecret, byte[] bytes) {
        String uuid = IdUtil.randomUUID();
        files.put(uuid, new Object[]{shareSecret, bytes});
        return uuid;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = "/" + ORG + "/" + APP + "/";
        String method = exchange.getRequestMethod();
        String text = Http.body(exchange);
        JSONObject body = JSONUtil.isTypeJSONObject(text) ? JSONUtil.parseObj(text) : new JSONObject();
        try {
            check(path.startsWith(prefix), 404, "organization_application_not_found", "no app at " + path);
            String[] p = path.substring(prefix.length()).split("/");
            if ("token".equals(p[0])) {
                Http.json(exchange, 200, token(method, body));
                return;
            }
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            // Issued tokens stay valid for the life of the stub, whatever expiresIn says, unlike
            // the service, which refuses a token once its expires_in seconds have passed.
            check(tokens.contains(auth.replaceFirst("^Bearer ", "")), 401, "unauthorized", "Unable to authenticate due to expired access token");
            JSONObject answer;
            switch (p[0]) {
                case "users":
                    answer = users(method, p, body);
                    break;
                case "chatgroups":
                case "chatrooms":
                    answer = groups(method, p, body, "chatgroups".equals(p[0]));
                    break;
                case "messages":
                    answer = send(body);
                    break;
                case "chatmessages":
                    answer = export(Http.query(exchange));
                    break;
                case "chatfiles":
                    Object[] file = files.get(p[1]);
                    check(file != null, 404, "file_not_found", "no file " + p[1]);
                    check(file[0].equals(exchange.getRequestHeaders().getFirst("share-secret")), 401, "unauthorized", "share-secret mismatch");
                    Http.send(exchange, 200, "application/octet-stream", (byte[]) file[1]);
                    return;
                default:
                    throw new Refused(404, "service_resource_not_found", "no resource " + p[0]);
            }
            Http.json(exchange, 200, answer.set("action", method.toLowerCase()).set("timestamp", System.currentTimeMillis()));
        } catch (Refused e) {
            Http.json(exchange, e.status, new JSONObject().set("error", e.error).set("exception", "EasemobException")
                    .set("timestamp", System.currentTimeMillis()).set("duration", 0).set("error_description", e.getMessage()));
        }
    }

    private JSONObject token(String method, JSONObject body) {
        check("POST".equals(method) && "client_credentials".equals(body.getStr("grant_type"))
                && CLIENT_ID.equals(body.getStr("client_id")) && CLIENT_SECRET.equals(body.getStr("client_secret")),
                400, "invalid_grant", "client_id or client_secret is wrong");
        String token = "YWMt" + IdUtil.fastSimpleUUID();
        tokens.add(token);
        // The application field here is the app name, unlike the service, which answers with the
        // application's UUID.
        return new JSONObject().set("access_token", token).set("expires_in", expiresIn).set("application", APP);
    }

    private JSONObject users(String method, String[] p, JSONObject body) {
        if (p.length == 1 && "POST".equals(method)) {
            String name = body.getStr("username");
            check(StrUtil.isNotBlank(name) && StrUtil.isNotBlank(body.getStr("password")), 400, "illegal_argument", "username and password are required");
            check(!users.containsKey(name), 400, "duplicate_unique_property_exists", "username " + name + " exists");
            User user = new User();
            user.password = body.getStr("password");
            user.nickname = body.getStr("nickname");
            users.put(name, user);
            return entity(name);
        }
        User user = user(p[1]);
        String route = method + " " + (p.length > 2 ? p[2] : "") + (p.length > 4 ? " one" : "");
        switch (route) {
            case "PUT ":
                user.nickname = body.getStr("nickname", user.nickname);
                return entity(p[1]);
            case "DELETE ":
                users.remove(p[1]);
                return entity(p[1]);
            case "GET status":
                // No call here ever sets online to true, so every user reads as offline, unlike
                // the service, which reports whether the user is actually connected.
                return data(new JSONObject().set(p[1], user.online ? "online" : "offline"));
            case "GET disconnect":
                user.online = false;
                return data(new JSONObject().set("result", true));
            case "GET contacts":
                return data(user.friends);
            case "POST contacts one":
                user(p[4]);
                user.friends.add(p[4]);
                return entity(p[4]);
            case "DELETE contacts one":
                check(user.friends.remove(p[4]), 404, "service_resource_not_found", p[4] + " is not a friend");
                return entity(p[4]);
            case "POST blocks":
                List<String> names = names(body);
                names.forEach(this::user);
                user.blocks.addAll(names);
                return data(names);
            case "DELETE blocks one":
                check(user.blocks.remove(p[4]), 404, "service_resource_not_found", p[4] + " is not blocked");
                return data(Arrays.asList(p[4]));
            default:
                throw new Refused(404, "service_resource_not_found", "no resource " + route);
        }
    }

    private JSONObject groups(String method, String[] p, JSONObject body, boolean isGroup) {
        Map<String, Group> all = isGroup ? groups : rooms;
        String nameKey = isGroup ? "groupname" : "name";
        if (p.length == 1 && "POST".equals(method)) {
            Group group = new Group();
            group.name = body.getStr(nameKey);
            group.description = body.getStr(isGroup ? "desc" : "description");
            group.maxUsers = body.getLong("maxusers", 200L);
            group.owner = body.getStr("owner");
            check(StrUtil.isNotBlank(group.name), 400, "illegal_argument", nameKey + " is required");
            user(group.owner);
            join(group, body.containsKey("members") ? names(body.getJSONArray("members")) : new ArrayList<>());
            String id = String.valueOf(++lastId);
            all.put(id, group);
            return data(new JSONObject().set(isGroup ? "groupid" : "id", id));
        }
        if (p.length == 2 && "GET".equals(method)) {
            List<JSONObject> details = new ArrayList<>();
            for (String id : p[1].split(",")) {
                Group group = group(all, id);
                details.add(new JSONObject().set("id", id).set("name", group.name).set("description", group.description)
                        .set("owner", group.owner).set("maxusers", group.maxUsers).set("affiliations_count", group.members.size() + 1));
            }
            return data(details);
        }
        Group group = group(all, p[1]);
        String route = method + " " + (p.length > 2 ? p[2] : "") + (p.length > 3 ? " names" : "");
        switch (route) {
            case "PUT ":
                JSONObject result = new JSONObject();
                if (body.containsKey("newowner")) {
                    String owner = body.getStr("newowner");
                    check(group.members.remove(owner), 403, "forbidden_op", "new owner " + owner + " is not a member");
                    group.members.add(group.owner);
                    group.owner = owner;
                    result.set("newowner", true);
                }
                group.name = body.getStr(nameKey, group.name);
                group.description = body.getStr("description", group.description);
                group.maxUsers = body.getLong("maxusers", group.maxUsers);
                return data(result.set(nameKey, body.containsKey(nameKey)).set("description", body.containsKey("description")));
            case "DELETE ":
                all.remove(p[1]);
                return data(new JSONObject().set("success", true).set(isGroup ? "groupid" : "id", p[1]));
            case "POST users":
                return data(new JSONObject().set("newmembers", join(group, names(body))).set("action", "add_member"));
            case "POST users names":
                join(group, Arrays.asList(p[3]));
                return data(new JSONObject().set("result", true).set("user", p[3]));
            case "DELETE users names":
                return data(results(group.members, p[3], "not a member"));
            case "POST mute":
                // Muting is refused for chat rooms here, since isGroup must hold, unlike the
                // service, which also offers a mute call for chat rooms.
                check(isGroup && group.members.containsAll(names(body)), 403, "forbidden_op", "only members can be muted");
                group.muted.addAll(names(body));
                return data(names(body).stream().map(n -> new JSONObject().set("result", true).set("user", n)).collect(Collectors.toList()));
            case "DELETE mute names":
                return data(results(group.muted, p[3], "not muted"));
            default:
                throw new Refused(404, "service_resource_not_found", "no resource " + route);
        }
    }

    private JSONObject send(JSONObject body) {
        String type = body.getStr("target_type");
        Map<String, ?> targets = "users".equals(type) ? users : "chatgroups".equals(type) ? groups : "chatrooms".equals(type) ? rooms : null;
        JSONObject msg = body.getJSONObject("msg");
        check(targets != null && msg != null && StrUtil.isNotBlank(msg.getStr("txt".equals(msg.getStr("type")) ? "msg" : "action")),
                400, "illegal_argument", "target_type and msg are required");
        List<String> to = names(body.getJSONArray("target"));
        check(!to.isEmpty() && targets.keySet().containsAll(to), 404, "service_resource_not_found", "target not found: " + to);
        JSONObject result = new JSONObject();
        for (String target : to) {
            lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            messages.add(new JSONObject().set("uuid", IdUtil.randomUUID()).set("type", "chatmessage").set("timestamp", lastTimestamp)
                    .set("from", body.getStr("from", "admin")).set("to", target).set("chat_type", type)
                    .set("payload", new JSONObject().set("bodies", new JSONArray().set(msg)).set("ext", body.getJSONObject("ext"))));
            result.set(target, "success");
        }
        return data(result);
    }

    private JSONObject export(Map<String, String> query) {
        // Of the ql query only a timestamp> condition is read, and other conditions are ignored.
        // The export starts from the oldest message on every call with no cursor, unlike the
        // service, which pages the export with a cursor.
        String after = ReUtil.get("timestamp>(\\d+)", query.getOrDefault("ql", ""), 1);
        List<JSONObject> found = messages.stream().filter(m -> after == null || m.getLong("timestamp") > Long.parseLong(after))
                .limit(Long.parseLong(query.getOrDefault("limit", "10"))).collect(Collectors.toList());
        return new JSONObject().set("entities", found).set("count", found.size());
    }

    /** Adds the users (who must exist) as members, within the group's size; returns them. */
    private List<String> join(Group group, List<String> names) {
        names.forEach(this::user);
        check(group.members.size() + names.size() + 1 <= group.maxUsers, 403, "forbidden_op", "exceed the limit of " + group.maxUsers);
        group.members.addAll(names);
        return names;
    }

    /** Removes the comma-separated names from the set; each must be in it. */
    private List<JSONObject> results(Set<String> set, String names, String reason) {
        List<String> list = Arrays.asList(names.split(","));
        check(set.containsAll(list), 403, "forbidden_op", list + ": " + reason);
        set.removeAll(list);
        return list.stream().map(n -> new JSONObject().set("result", true).set("user", n)).collect(Collectors.toList());
    }

    private User user(String name) {
        User user = users.get(name);
        check(user != null, 404, "service_resource_not_found", "user " + name + " not found");
        return user;
    }

    private static Group group(Map<String, Group> all, String id) {
        Group group = all.get(id);
        check(group != null, 404, "service_resource_not_found", "group " + id + " not found");
        return group;
    }

    private static List<String> names(JSONObject body) {
        return names(body.getJSONArray("usernames"));
    }

    private static List<String> names(JSONArray array) {
        check(array != null, 400, "illegal_argument", "usernames are required");
        return array.toList(String.class);
    }

    private JSONObject entity(String name) {
        User user = users.get(name);
        // The user entity carries only username, nickname and activated, unlike the service, whose
        // user entities also carry fields such as uuid, type, created and modified.
        return new JSONObject().set("entities", new JSONArray().set(new JSONObject().set("username", name)
                .set("nickname", user == null ? null : user.nickname).set("activated", true)));
    }

    private static JSONObject data(Object data) {
        return new JSONObject().set("data", data);
    }

    private static void check(boolean ok, int status, String error, String description) {
        if (!ok) {
            throw new Refused(status, error, description);
        }
    }

    private static class Refused extends RuntimeException {
        final int status;
        final String error;

        Refused(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }
}
