/*
 * Exercises PushUtil.jpushService and CnsUtils against local stubs that record every accepted
 * request, then reads those recordings back to check what was sent. The JPush test writes the
 * push.jpush settings before PushUtil.jpushService is used, pushes by alias, by tag and to
 * everyone, and checks that refused calls add nothing to stub.pushes. The CNS test creates, lists,
 * modifies and deletes A records, with the stub's per-domain record list as the live state that
 * each call changes.
 */
package com.hn.push;

import cn.hutool.json.JSONObject;
import com.hn.config.exception.HnException;
import com.hn.dns.CnsUtils;
import com.hn.push.dto.PushEntity;
import com.hn.push.jpush.JpushService;
import com.hn.push.jpush.PushException;
import com.hn.stubs.CnsStub;
import com.hn.stubs.JpushStub;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import static com.hn.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.*;

/** JPush pushes and Tencent CNS records against their stand-ins. */
class PushAndDnsTest {

    @Test
    void jpush() {
        JpushStub stub = JpushStub.start();
        // isProduce "false" is what later reads back as options.apns_production false.
        settings("push.jpush.appKey", JpushStub.APP_KEY, "push.jpush.masterSecret", JpushStub.MASTER_SECRET, "push.jpush.isProduce", "false");
        PushEntity entity = new PushEntity();
        entity.setTitle("订单通知");
        entity.setContent("已发货");
        entity.setParamJson("{\"id\":1}");

        // The varargs aliases u1 and u2 arrive together as one audience.alias array, and a
        // successful reply contains msg_id.
        assertTrue(PushUtil.jpushService.pushMsgSingle(entity, "u1", "u2").contains("msg_id"));
        JSONObject single = stub.pushes.get(0);
        assertEquals("[\"u1\",\"u2\"]", single.getByPath("audience.alias").toString());
        // The title becomes notification.alert, while content and paramJson are checked as extras
        // under the android and ios blocks.
        assertEquals("订单通知", single.getByPath("notification.alert"));
        assertEquals("已发货", single.getByPath("notification.android.extras.content"));
        assertEquals("{\"id\":1}", single.getByPath("notification.ios.extras.paramJson"));
        assertEquals(false, single.getByPath("options.apns_production"));

        assertTrue(PushUtil.jpushService.pushMsgGroup(entity, "vip").contains("msg_id"));
        assertEquals("[\"vip\"]", stub.pushes.get(1).getByPath("audience.tag").toString());
        // With no tags given, pushMsgGroup targets the audience "all" instead of an empty tag
        // list.
        assertTrue(PushUtil.jpushService.pushMsgGroup(entity).contains("msg_id"));
        assertEquals("all", stub.pushes.get(2).getStr("audience"));

        // pushMsgSingle with no alias throws PushException, and the size check at the end shows
        // nothing reached the stub.
        assertThrows(PushException.class, () -> PushUtil.jpushService.pushMsgSingle(entity));
        // A master secret that differs from MASTER_SECRET makes the service return an empty string
        // instead of throwing.
        assertEquals("", new JpushService(JpushStub.APP_KEY, "ffffffffffffffffffffffff", false).pushMsgSingle(entity, "u1"));
        // Only the three successful pushes were recorded; neither refusal was.
        assertEquals(3, stub.pushes.size());
    }

    @Test
    void cnsRecords() {
        CnsStub stub = CnsStub.start();
        CnsUtils cns = new CnsUtils(CnsStub.SECRET_ID, CnsStub.SECRET_KEY);
        cns.createRecord("example.cn", "www", "10.0.0.1");
        cns.createRecord("example.cn", "api", "10.0.0.2");
        // records is the stub's live list for the domain, so later assertions see modifications
        // and deletions without fetching again.
        List<Map<String, Object>> records = stub.records.get("example.cn");
        assertEquals(2, records.size());
        assertEquals("A", records.get(0).get("type"));
        // createRecord fills in type A and line 默认 when the caller passes neither.
        assertEquals("默认", records.get(0).get("line"));
        // listRecord prints its reply instead of returning it, so System.out is swapped for a
        // buffer and restored in finally, which keeps a failed call from leaving the console
        // redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            cns.listRecord("example.cn", 0, 10, "api", "A");
        } finally {
            System.setOut(out);
        }
        // Filtering by name api and type A leaves one of the two records, the one at 10.0.0.2.
        assertTrue(printed.toString().contains("\"record_total\":1"), printed.toString());
        assertTrue(printed.toString().contains("10.0.0.2"));

        // The id is assigned by the stub at creation, and index 0 is the www record.
        String id = String.valueOf(records.get(0).get("id"));
        cns.modifyRecord("example.cn", id, "www", "10.0.0.9");
        assertEquals("10.0.0.9", records.get(0).get("value"));
        // A wrong secret key gives an HnException carrying 鉴权失败, and the following size check
        // shows both records survive.
        assertTrue(assertThrows(HnException.class, () -> new CnsUtils(CnsStub.SECRET_ID, "wrong").deleteRecord("example.cn", id))
                .getMessage().contains("鉴权失败"));
        assertEquals(2, records.size());
        cns.deleteRecord("example.cn", id);
        // Deleting the www record leaves only api.
        assertEquals(1, records.size());
        assertEquals("api", records.get(0).get("name"));
    }
}
