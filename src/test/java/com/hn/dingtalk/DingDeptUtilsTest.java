/*
 * Exercises the department helpers against a local DingTalk stub. It creates a top-level and a
 * child department, reads, renames and lists them, then deletes them child first. It also checks
 * the messages the helpers raise when a parent still has children or a parent id is unknown.
 */
package com.hn.dingtalk;

import com.hn.dingtalk.constant.DingConstant;
import com.hn.dingtalk.exception.DingTalkException;
import com.hn.stubs.DingStub;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DingDeptUtilsTest {

    @Test
    void deptRoundTrip() {
        DingStub.start();
        DingConstant.APPKEY = DingStub.APP_KEY;
        DingConstant.APPSECRET = DingStub.APP_SECRET;
        // With only a name, createDept puts the department under id 1, as the parentid assertion
        // below shows.
        long top = DingDeptUtils.createDept("研发部");
        String parent = String.valueOf(top);
        long child = DingDeptUtils.createDept(parent, "后端组");
        assertEquals(Arrays.asList(top, 1L), Arrays.asList(DingDeptUtils.getDeptByName("研发部").getId(), DingDeptUtils.getDeptByName("研发部").getParentid()));
        DingDeptUtils.updateDept(String.valueOf(child), "服务组");
        assertEquals(child + ":服务组:" + top, DingDeptUtils.list(parent).stream()
                .map(d -> d.getId() + ":" + d.getName() + ":" + d.getParentid()).collect(Collectors.joining(",")));
        // Deleting the parent first must fail while the child exists, so the child is removed
        // before the parent on the next lines.
        DingTalkException e = assertThrows(DingTalkException.class, () -> DingDeptUtils.delDept(parent));
        assertEquals("删除部门失败 fail:,该部门下存在子部门", e.getMessage());
        DingDeptUtils.delDept(String.valueOf(child));
        DingDeptUtils.delDept(parent);
        assertNull(DingDeptUtils.getDeptByName("研发部"));
        // An unknown parent id makes creation fail with the stub's message appended after fail:.
        e = assertThrows(DingTalkException.class, () -> DingDeptUtils.createDept("999999", "孤儿"));
        assertEquals("创建部门失败 fail:,部门不存在", e.getMessage());
    }
}
