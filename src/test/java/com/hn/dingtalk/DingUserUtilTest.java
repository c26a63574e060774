/*
 * Drives the user, role, check-in and access-token helpers against one DingStub that is started
 * once for the class, with its app key and secret copied into DingConstant before any call. Tests
 * seed data either through the helpers themselves or directly on the stub through authCodes,
 * addRole and addCheckin, then read it back through the helpers. The token test changes the stub's
 * app list, its expiry and DingConstant, so it restores them in a finally block by calling app()
 * again.
 */
package com.hn.dingtalk;

import com.dingtalk.api.response.OapiCheckinRecordGetResponse.CheckinRecordVo;
import com.dingtalk.api.response.OapiRoleSimplelistResponse;
import com.dingtalk.api.response.OapiUserListbypageResponse;
import com.dingtalk.api.response.OapiUserSimplelistResponse;
import com.hn.dingtalk.constant.DingConstant;
import com.hn.dingtalk.exception.DingTalkException;
import com.hn.stubs.DingStub;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DingUserUtilTest {

    /**
     * Shared by all tests so that they can seed roles, check-ins and auth codes and read the count
     * of tokens issued.
     */
    static DingStub ding;

    @BeforeAll
    static void app() {
        ding = DingStub.start();
        DingConstant.APPKEY = DingStub.APP_KEY;
        DingConstant.APPSECRET = DingStub.APP_SECRET;
    }

    @Test
    void userRoundTrip() {
        long dept = DingDeptUtils.createDept("用户部");
        String id = DingUserUtil.createUser("张三", "13800000001", dept);
        assertEquals("13800000001", DingUserUtil.get(id).getMobile());
        DingUserUtil.updateUser(id, "张三丰", "13800000002", dept);
        assertEquals("张三丰", DingUserUtil.getUserByDeptIdAndPhone(dept, "13800000002").getName());
        assertEquals(id, DingUserUtil.getDingUserByPhone("13800000002").getUserid());
        // The stub maps this login code to the user id, and getUserInfoByCode resolves it back.
        ding.authCodes.put("code-1", id);
        assertEquals(id, DingUserUtil.getUserInfoByCode("code-1").getUserid());
        DingUserUtil.delUser(id);
        assertNull(DingUserUtil.getDingUserByPhone("13800000002"));
        // After deletion, fetching the user fails with the stub's not-found message.
        DingTalkException e = assertThrows(DingTalkException.class, () -> DingUserUtil.get(id));
        assertEquals("获取用户详情异常,找不到该用户", e.getMessage());
    }

    @Test
    void listsByDeptAndRole() {
        long dept = DingDeptUtils.createDept("列表部");
        String a = DingUserUtil.createUser("甲", "13900000001", dept);
        String b = DingUserUtil.createUser("乙", "13900000002", dept);
        // listUserIdsByDeptId takes the department id as a string, while the other listings take a
        // long.
        assertEquals(Arrays.asList(a, b), DingUserUtil.listUserIdsByDeptId(String.valueOf(dept)));
        assertEquals("甲乙", DingUserUtil.listUserNameByDeptId(dept).stream()
                .map(OapiUserSimplelistResponse.Userlist::getName).collect(Collectors.joining()));
        // This paged listing returns the users in reverse creation order, unlike the simple list
        // above.
        assertEquals("乙甲", DingUserUtil.listUserByDeptId(dept).stream()
                .map(OapiUserListbypageResponse.Userlist::getName).collect(Collectors.joining()));
        long big = DingDeptUtils.createDept("大部门");
        // Eleven users, numbered 10 to 20, with phone numbers 13900000010 to 13900000020.
        for (int i = 10; i < 21; i++) {
            DingUserUtil.createUser("员工" + i, "139000000" + i, big);
        }
        // All eleven come back from a single call.
        assertEquals(11, DingUserUtil.listUserNameByDeptId(big).size());
        long role = ding.addRole("职务", "经理", a, b);
        assertTrue(DingUserUtil.listRole(0L, 20L).getList().stream()
                .flatMap(g -> g.getRoles().stream()).anyMatch(r -> r.getId() == role));
        // Arguments 1 and 1 return only b, the second of the two role members, with hasMore false.
        OapiRoleSimplelistResponse.PageVo page = DingUserUtil.listUserByRoleId(role, 1L, 1L);
        assertEquals(Arrays.asList(b, false), Arrays.asList(page.getList().get(0).getUserid(), page.getHasMore()));
        DingTalkException e = assertThrows(DingTalkException.class, () -> DingUserUtil.listUserIdsByDeptId("999999"));
        assertEquals("获取部门用户userId列表异常,部门不存在", e.getMessage());
    }

    @Test
    void checkinRecordsArePagedByHundred() {
        // Creates 150 records for walker at check-in times 1000 to 1149, plus one for another user
        // that must not appear.
        for (int i = 0; i < 150; i++) {
            ding.addCheckin("walker", 1000L + i, "门口");
        }
        ding.addCheckin("other", 1000L, "门口");
        Date from = new Date(0);
        Date to = new Date(5000);
        // A null page number returns the first 100 records.
        assertEquals(100, DingUserUtil.listCheckinRecordByUserIds("walker", from, to, null).getResult().getPageList().size());
        List<CheckinRecordVo> second = DingUserUtil.listCheckinRecordByUserIds("walker", from, to, 2).getResult().getPageList();
        // Page 2 holds the remaining 50, starting at check-in time 1000 + 100 = 1100.
        assertEquals(Arrays.asList(50, 1100L), Arrays.asList(second.size(), second.get(0).getCheckinTime()));
        // An empty user id string yields null rather than a response.
        assertNull(DingUserUtil.listCheckinRecordByUserIds("", from, to, 1));
    }

    @Test
    void tokenIsKeptUntilItExpires() throws InterruptedException {
        // A second getToken call before expiry must return the same token and make the stub issue
        // no new one.
        String token = AccessTokenUtil.getToken();
        int issued = ding.tokensIssued;
        assertEquals(token, AccessTokenUtil.getToken());
        assertEquals(issued, ding.tokensIssued);
        ding.apps.put("short-app", "short-secret");
        // Tokens issued from here on expire after 1 second.
        ding.expiresIn = 1;
        DingConstant.APPKEY = "short-app";
        // A wrong secret for a registered app must fail with the stub's error message rather than
        // return the cached token.
        DingConstant.APPSECRET = "wrong";
        try {
            DingTalkException e = assertThrows(DingTalkException.class, AccessTokenUtil::getToken);
            assertEquals("获取access_token异常,不合法的corpid或corpsecret", e.getMessage());
            DingConstant.APPSECRET = "short-secret";
            String shortToken = AccessTokenUtil.getToken();
            assertNotEquals(token, shortToken);
            // Sleeping past the 1-second expiry forces a new token.
            Thread.sleep(1100);
            assertNotEquals(shortToken, AccessTokenUtil.getToken());
        } finally {
            // Restores the default expiry and the main app's credentials so that other tests get
            // working tokens.
            ding.expiresIn = 7200;
            app();
        }
    }
}
