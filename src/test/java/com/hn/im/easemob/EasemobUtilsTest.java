/*
 * Runs EasemobUtils against one EasemobStub for the class, configured with project id p, so each
 * user name the helpers send is stored with a -p suffix. Some array forms take names that are
 * already suffixed. The stub's token lifetime is set to 1 second at start, which the token test
 * relies on. Each test creates users with distinct names so that the shared stub state does not
 * collide, then asserts on the stub's stored users, groups, rooms and messages, or on
 * EasemobException for calls the stub rejects.
 */
package com.hn.im.easemob;

import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import com.hn.TestSupport;
import com.hn.im.easemob.comm.ClientContext;
import com.hn.im.easemob.exception.EasemobException;
import com.hn.stubs.EasemobStub;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** EasemobUtils against the Easemob stand-in, with projectId "p": user "u" is "u-p" there. */
class EasemobUtilsTest {

    private static EasemobStub stub;

    @BeforeAll
    static void start() {
        stub = EasemobStub.start();
        // Tokens expire after 1 second, so the token test can force a refresh by sleeping.
        stub.expiresIn = 1;
        TestSupport.settings("im.easemob.projectId", "p", "im.easemob.orgName", EasemobStub.ORG, "im.easemob.appName", EasemobStub.APP,
                "im.easemob.clientId", EasemobStub.CLIENT_ID, "im.easemob.clientSecret", EasemobStub.CLIENT_SECRET);
    }

    /**
     * Each user gets password pw and a nickname equal to its name.
     */
    private static void users(String... names) {
        for (String name : names) {
            EasemobUtils.createUser(name, "pw", name);
        }
    }

    @Test
    void users() {
        EasemobUtils.createUser("u1", "pw", "Tom");
        EasemobStub.User user = stub.users.get("u1-p");
        assertEquals("Tom", user.nickname);
        // Status follows the stub user's online flag.
        assertEquals("offline", EasemobUtils.getUserStatus("u1"));
        user.online = true;
        assertEquals("online", EasemobUtils.getUserStatus("u1"));
        EasemobUtils.disconnectIMUser("u1");
        assertEquals("offline", EasemobUtils.getUserStatus("u1"));
        EasemobUtils.updateIMUserNickName("u1", "Jerry");
        assertEquals("Jerry", user.nickname);
        // Renaming leaves the password untouched.
        assertEquals("pw", user.password);
        EasemobUtils.deleteUser("u1");
        assertFalse(stub.users.containsKey("u1-p"));
        // A deleted user reports offline rather than failing, while deleting it again throws.
        assertEquals("offline", EasemobUtils.getUserStatus("u1"));
        assertThrows(EasemobException.class, () -> EasemobUtils.deleteUser("u1"));
    }

    @Test
    void friendsAndBlacklist() {
        users("f1", "f2", "f3");
        EasemobUtils.addFriendSingle("f1", "f2");
        EasemobUtils.addFriendSingle("f1", "f3");
        // getFriends returns the quoted, suffixed ids joined by commas.
        assertEquals("\"f2-p\",\"f3-p\"", EasemobUtils.getFriends("f1"));
        EasemobUtils.deleteFriendSingle("f1", "f2");
        assertEquals("\"f3-p\"", EasemobUtils.getFriends("f1"));
        assertThrows(EasemobException.class, () -> EasemobUtils.deleteFriendSingle("f1", "f2"));
        // Adding a friend who does not exist is rejected.
        assertThrows(EasemobException.class, () -> EasemobUtils.addFriendSingle("f1", "nobody"));

        EasemobUtils.addToBlackList("f1", new String[]{"f2", "f3"});
        EasemobUtils.deleteFromBlackList("f1", "f2");
        // Removing f2 leaves only f3 in f1's block set.
        assertEquals(Collections.singleton("f3-p"), stub.users.get("f1-p").blocks);
        assertThrows(EasemobException.class, () -> EasemobUtils.deleteFromBlackList("f1", "f2"));
    }

    @Test
    void groups() {
        users("g1", "g2", "g3", "g4");
        // The returned id keys stub.groups; g1 becomes the owner and g2 a member.
        String id = EasemobUtils.addGroup("g1", "Team", new String[]{"g2"});
        EasemobStub.Group group = stub.groups.get(id);
        assertEquals("g1-p", group.owner);
        EasemobUtils.getChatGroupDetails(new String[]{id});
        // One unknown id in the batch makes the whole details call fail.
        assertThrows(EasemobException.class, () -> EasemobUtils.getChatGroupDetails(new String[]{id, "404"}));
        EasemobUtils.updateGroup(id, "Team2");
        assertEquals("Team2", group.name);

        EasemobUtils.addUserToGroup(id, "g3");
        EasemobUtils.addUserToGroup(new String[]{"g4"}, id);
        EasemobUtils.updateGroupOwner(id, "g2");
        assertEquals("g2-p", group.owner);
        // After ownership moves to g2, the members are g3, g4 and then the former owner g1, and g2
        // is no longer listed.
        assertEquals(Arrays.asList("g3-p", "g4-p", "g1-p"), new ArrayList<>(group.members));
        EasemobUtils.addMute(id, new String[]{"g3"});
        assertEquals(Collections.singleton("g3-p"), group.muted);
        EasemobUtils.removeMute(id, new String[]{"g3"});
        assertTrue(group.muted.isEmpty());
        // Muting g2, now the owner, is rejected.
        assertThrows(EasemobException.class, () -> EasemobUtils.addMute(id, new String[]{"g2"}));

        EasemobUtils.deleteUserFromGroup("g3", id);
        // The array form takes already-suffixed names, unlike the single-user form.
        EasemobUtils.deleteUserFromGroup(new String[]{"g4-p", "g1-p"}, id);
        assertTrue(group.members.isEmpty());
        // Removing a user who is no longer in the group fails.
        assertThrows(EasemobException.class, () -> EasemobUtils.deleteUserFromGroup("g3", id));
        EasemobUtils.deleteGroup(id);
        assertFalse(stub.groups.containsKey(id));
        assertThrows(EasemobException.class, () -> EasemobUtils.deleteGroup(id));
    }

    @Test
    void rooms() {
        users("r1", "r2", "r3", "r4");
        // Members passed to addRoom are already suffixed.
        String id = EasemobUtils.addRoom("r1", "Hall", new String[]{"r2-p"});
        EasemobStub.Group room = stub.rooms.get(id);
        assertEquals("r1-p", room.owner);
        EasemobUtils.getChatRoomDetails(id);
        assertThrows(EasemobException.class, () -> EasemobUtils.getChatRoomDetails("404"));
        EasemobUtils.updateRoom(id, "Hall2");
        assertEquals("Hall2", room.name);

        EasemobUtils.addUserToRoom("r3", id);
        EasemobUtils.addUserToRoom(new String[]{"r4"}, id);
        // Unlike the group, the room lists its owner r1 only as owner, not as a member.
        assertEquals(Arrays.asList("r2-p", "r3-p", "r4-p"), new ArrayList<>(room.members));
        EasemobUtils.deleteUserFromRoom("r3", id);
        EasemobUtils.deleteUserFromRoom(new String[]{"r2-p", "r4-p"}, id);
        assertTrue(room.members.isEmpty());
        EasemobUtils.deleteRoom(id);
        // After deleteRoom the id is unknown, so adding to it fails.
        assertThrows(EasemobException.class, () -> EasemobUtils.addUserToRoom("r3", id));
    }

    @Test
    void messages() {
        users("m1", "m2");
        String group = EasemobUtils.addGroup("m1", "G", new String[]{"m2"});
        // Minus 1 ms so that a message sent within the same millisecond still falls inside the
        // window.
        long start = System.currentTimeMillis() - 1;
        EasemobUtils.sendUserTextMessage("m1", "hi", "m2");
        // A cmd message's body carries an action instead of msg, which the loop below reads as a
        // fallback.
        EasemobUtils.sendUserCmdMessage("m1-p", "refresh", "m2", null);
        // One message to two targets is stored as two messages, one per recipient.
        EasemobUtils.sendUserTextMessage("m2-p", "all", new String[]{"m1-p", "m2-p"});
        EasemobUtils.sendGroupTextMessage("m1", "to group", group);
        EasemobUtils.sendGroupTextMessage("m1", "with ext", group, new HashMap<>());
        EasemobUtils.sendGroupTextMessage("m1-p", "ext to all", new String[]{group}, new HashMap<>());
        // Sending to an unknown group fails.
        assertThrows(EasemobException.class, () -> EasemobUtils.sendGroupTextMessage("m1", "x", "404"));

        JSONArray found = EasemobUtils.getChatMessages(start);
        List<String> seen = new ArrayList<>();
        for (JSONObject m : found.jsonIter()) {
            JSONObject body = m.getJSONObject("payload").getJSONArray("bodies").getJSONObject(0);
            seen.add(m.getStr("from") + ">" + m.getStr("to") + ":" + body.getStr("msg", body.getStr("action")));
        }
        assertEquals(Arrays.asList("m1-p>m2-p:hi", "m1-p>m2-p:refresh", "m2-p>m1-p:all", "m2-p>m2-p:all",
                "m1-p>" + group + ":to group", "m1-p>" + group + ":with ext", "m1-p>" + group + ":ext to all"), seen);
        // Index 5 is the with-ext message, and its text is also placed into ext.message even
        // though an empty map was passed.
        assertEquals("with ext", found.getJSONObject(5).getByPath("payload.ext.message"));
        // Querying from the first found message's timestamp is expected to return 6 of the 7
        // messages.
        assertEquals(6, EasemobUtils.getChatMessages(found.getJSONObject(0).getLong("timestamp")).size());
    }

    @Test
    void loadFile() throws IOException {
        byte[] bytes = "voice bytes".getBytes();
        // The stub stores the bytes under a new uuid guarded by this share secret, so a wrong
        // secret must fail below.
        String uuid = stub.file("s3cret", bytes);
        try (InputStream in = EasemobUtils.loadFile(uuid, "s3cret", false)) {
            assertArrayEquals(bytes, IoUtil.readBytes(in));
        }
        assertThrows(EasemobException.class, () -> EasemobUtils.loadFile(uuid, "wrong", false));
    }

    @Test
    void tokenKeptUntilItExpires() throws InterruptedException {
        // Waits out any token left by earlier tests so that the next call fetches a fresh one.
        Thread.sleep(1100);
        int before = stub.tokens.size();
        EasemobUtils.createUser("t1", "pw", "T");
        // The duplicate create fails but reuses the same token, so only one new token is counted.
        assertThrows(EasemobException.class, () -> EasemobUtils.createUser("t1", "pw", "T"));
        assertEquals(before + 1, stub.tokens.size());
        // After a second expiry, the delete fetches another token.
        Thread.sleep(1100);
        EasemobUtils.deleteUser("t1");
        assertEquals(before + 2, stub.tokens.size());

        // init reloads the client settings, so the wrong secret makes the token request, and with
        // it the status call, fail.
        TestSupport.settings("im.easemob.clientSecret", "wrong");
        ClientContext.getInstance().init("FILE");
        try {
            assertThrows(EasemobException.class, () -> EasemobUtils.getUserStatus("t1"));
        } finally {
            // Restores the secret and reloads so that later tests can authenticate.
            TestSupport.settings("im.easemob.clientSecret", EasemobStub.CLIENT_SECRET);
            ClientContext.getInstance().init("FILE");
        }
    }
}
