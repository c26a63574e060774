/*
 * Sends SMS through each MsgPlatform to one SmsStub, which records every accepted request as a map
 * of its fields in stub.sent; assertions read the newest entry. Settings under sms.<platform> give
 * the default configuration, and sms.<platform>-<scene> a named scene such as juhe-shop or
 * chuangLan-bad, chosen by the extra scene argument of SmsUtil.send. All tests share the stub, so
 * each compares against the size of stub.sent taken before its own sends.
 */
package com.hn.sms;

import com.hn.config.exception.ConfigException;
import com.hn.sms.chuanglan.domain.ChuangLanParam;
import com.hn.sms.exception.SmsException;
import com.hn.stubs.SmsStub;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static com.hn.TestSupport.settings;
import static com.hn.stubs.SmsStub.KEY;
import static com.hn.stubs.SmsStub.SECRET;
import static org.junit.jupiter.api.Assertions.*;

class SmsUtilTest {

    /**
     * Shared by every test; stub.sent only grows.
     */
    static SmsStub stub;

    @BeforeAll
    static void start() {
        stub = SmsStub.start();
        // Of the platforms, only Juhe takes its url from the settings here.
        settings("sms.juhe.url", stub.url,
                "sms.chuangRui.accesskey", KEY, "sms.chuangRui.secret", SECRET, "sms.chuangRui.sign", "【HN】", "sms.chuangRui.templateId", "T1",
                "sms.chuangLan.apiAccount", KEY, "sms.chuangLan.apiSecret", SECRET, "sms.chuangLan.msgModel", "验证码{s6}，5分钟内有效",
                "sms.juhe.appkey", KEY, "sms.juhe.mobanId", "100",
                "sms.juhe-shop.appkey", KEY, "sms.juhe-shop.mobanId", "200",
                "sms.chuangLan-bad.apiAccount", KEY, "sms.chuangLan-bad.apiSecret", "wrong", "sms.chuangLan-bad.msgModel", "{s6}");
    }

    /**
     * Newest recorded request; this fails if nothing has been sent yet.
     */
    private static Map<String, String> last() {
        return stub.sent.get(stub.sent.size() - 1);
    }

    @Test
    void sendThroughEachPlatform() {
        assertTrue(SmsUtil.send(MsgPlatform.CHUANG_RUI, "13800000001", "123456"));
        assertEquals("123456", last().get("content"));
        assertEquals("T1", last().get("templateId"));
        assertTrue(SmsUtil.send(MsgPlatform.CHUANG_LAN, "13800000002", "654321"));
        // {s6} in msgModel is replaced by the code, so 654321 gives 验证码654321，5分钟内有效.
        assertEquals("验证码654321，5分钟内有效", last().get("msg"));
        assertEquals("true", last().get("report"));
        assertTrue(SmsUtil.send(MsgPlatform.JU_HE, "13800000003", "1111"));
        // Juhe receives the code as tpl_value #code#=1111 and the template id 100 from
        // sms.juhe.mobanId.
        assertEquals("#code#=1111", last().get("tpl_value"));
        assertEquals("100", last().get("tpl_id"));
        // Scene "shop" switches to sms.juhe-shop, so the template id becomes 200 while the mobile
        // passes through unchanged.
        assertTrue(SmsUtil.send(MsgPlatform.JU_HE, "shop", "13800000004", "2222"));
        assertEquals("200", last().get("tpl_id"));
        assertEquals("13800000004", last().get("mobile"));
    }

    @Test
    void concurrentSendsKeepTheirOwnPhoneAndCode() throws InterruptedException {
        SmsUtil.send(MsgPlatform.CHUANG_RUI, "13800000000", "0");
        int before = stub.sent.size();
        // Forty threads send 13800000010 to 13800000049 with code10 to code49. The two-digit
        // suffixes make string sorting match numeric order, so the sorted mobile=content pairs
        // must equal the expected list whatever order the threads finish in, which shows no send
        // picked up another thread's phone or code.
        List<Thread> threads = IntStream.range(10, 50).mapToObj(i -> new Thread(() ->
                SmsUtil.send(MsgPlatform.CHUANG_RUI, "138000000" + i, "code" + i))).collect(Collectors.toList());
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(IntStream.range(10, 50).mapToObj(i -> "138000000" + i + "=code" + i).collect(Collectors.toList()),
                stub.sent.subList(before, stub.sent.size()).stream().map(m -> m.get("mobile") + "=" + m.get("content")).sorted().collect(Collectors.toList()));
    }

    @Test
    void refusals() {
        int before = stub.sent.size();
        // Scene bad has a wrong secret, and the provider's refusal surfaces as an SmsException
        // with this message.
        assertEquals("短信发送失败,无此用户或密码错误",
                assertThrows(SmsException.class, () -> SmsUtil.send(MsgPlatform.CHUANG_LAN, "bad", "13800000001", "1")).getMessage());
        // "123" is refused as a badly formed phone number.
        assertEquals("短信发送失败,手机号码格式错误",
                assertThrows(SmsException.class, () -> SmsUtil.send(MsgPlatform.CHUANG_RUI, "123", "1")).getMessage());
        // Scene none has no settings, so a ConfigException naming the appkey is thrown.
        assertEquals("聚合短信appkey未配置",
                assertThrows(ConfigException.class, () -> SmsUtil.send(MsgPlatform.JU_HE, "none", "13800000001", "1")).getMessage());
        // None of the three refusals left a recorded request.
        assertEquals(before, stub.sent.size());
    }

    @Test
    void deprecatedFactoryAndCodes() {
        // The factory with an explicit ChuangLanParam fills 码{s6} with 42 to give 码42.
        assertTrue(SmsUtil.chuangLan(new ChuangLanParam(KEY, SECRET, "码{s6}")).send("13900000000", "42"));
        assertEquals("码42", last().get("msg"));
        // A blank or null argument to these factories still sends successfully.
        assertTrue(SmsUtil.chuangRui(" ").send("13900000001", "7"));
        assertTrue(SmsUtil.chuangLan((String) null).send("13900000002", "8"));
        // code() gives six digits by default, and code(4) gives four.
        assertTrue(SmsUtil.code().matches("\\d{6}"));
        assertTrue(SmsUtil.code(4).matches("\\d{4}"));
    }
}
