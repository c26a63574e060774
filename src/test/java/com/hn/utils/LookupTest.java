/*
 * Checks express tracking through KuaidiUtil and ICP lookup through ICPUtil against stubs seeded
 * with tracks, number prefixes and records. It covers results, lookups with no result, a wrong key
 * and malformed input, each of which throws IllegalArgumentException except an unknown ICP domain,
 * which gives code 201.
 */
package com.hn.utils;

import cn.hutool.json.JSONUtil;
import com.hn.stubs.IcpStub;
import com.hn.stubs.KuaidiStub;
import com.hn.utils.kuaidi.KuaidiCompany;
import com.hn.utils.kuaidi.KuaidiResult;
import com.hn.utils.kuaidi.KuaidiUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Express tracking and ICP lookup against their stand-ins. */
class LookupTest {

    @Test
    void kuaidi() {
        KuaidiStub stub = KuaidiStub.start();
        // Two events are seeded for one number, and the assertion on data index 0 expects the
        // later one, 已签收.
        stub.track("yunda", "4300001", "2026-12-01 10:00:00", "已揽收");
        stub.track("yunda", "4300001", "2026-12-02 09:00:00", "已签收");
        // 4300001 starts with both 43 and 4, and getComByNum is expected to give yunda.
        stub.prefixes.put("43", "yunda");
        stub.prefixes.put("4", "zhongtong");
        KuaidiUtil kuaidi = KuaidiUtil.create(KuaidiStub.KEY, KuaidiStub.CUSTOMER);

        KuaidiResult result = kuaidi.query(KuaidiCompany.yunda, "4300001");
        assertEquals("4300001", result.getNu());
        assertEquals("已签收", result.getData().get(0).getContext());
        // Querying by the company name string gives the same two events as the enum.
        assertEquals(2, kuaidi.query("yunda", "4300001").getData().size());
        // A company with no track for this number throws with 查询无结果 in the message.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> kuaidi.query("shentong", "4300001"))
                .getMessage().contains("查询无结果"));
        // A wrong key fails the sign check, and the message carries the [快递100] prefix.
        assertEquals("[快递100]sign签名校验失败", assertThrows(IllegalArgumentException.class,
                () -> KuaidiUtil.create("wrong", KuaidiStub.CUSTOMER).query("yunda", "4300001")).getMessage());
        // A blank company is refused with 快递公司必填.
        assertEquals("快递公司必填", assertThrows(IllegalArgumentException.class, () -> kuaidi.query(" ", "1")).getMessage());

        assertEquals("yunda", kuaidi.getComByNum("4300001"));
        // 9900 matches no seeded prefix, so the result is null.
        assertNull(kuaidi.getComByNum("9900"));
        assertThrows(IllegalArgumentException.class, () -> KuaidiUtil.create("wrong", "c").getComByNum("43"));
    }

    @Test
    void icp() {
        IcpStub stub = IcpStub.start();
        stub.records.put("example.cn", new String[]{"京ICP备00000001号", "示例"});
        // icp returns a JSON string, and a bare domain is accepted.
        assertEquals("京ICP备00000001号", JSONUtil.parseObj(ICPUtil.icp("example.cn")).getStr("icp"));
        // A full URL with a path and query resolves to the same record.
        assertEquals("示例", JSONUtil.parseObj(ICPUtil.icp("http://example.cn/a?b=1")).getStr("name"));
        // An unknown domain gives code 201 instead of throwing.
        assertEquals(201, JSONUtil.parseObj(ICPUtil.icp("unknown.cn")).getInt("code"));
        // "http//bad" has no valid scheme separator and is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ICPUtil.icp("http//bad"));
    }
}
