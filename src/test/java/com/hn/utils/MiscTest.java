/*
 * Checks the rules AssertUtils enforces, where each method throws IllegalArgumentException with
 * the given message or rethrows the exact exception instance passed in. It also checks JSON output
 * and builder reuse for WxPayParam.H5Info and GetHbInfoModel, and the type string of
 * ReceiverType.OPENID.
 */
package com.hn.utils;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.hn.config.exception.ConfigException;
import com.hn.pay.wxpay.domain.GetHbInfoModel;
import com.hn.pay.wxpay.domain.WxPayParam;
import com.hn.pay.wxpay.enums.ReceiverType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MiscTest {

    @Test
    void assertRules() {
        assertEquals("a", AssertUtils.notNull("a", "m"));
        // The exception's message is exactly the text passed in.
        assertEquals("null", assertThrows(IllegalArgumentException.class, () -> AssertUtils.notNull(null, "null")).getMessage());
        // A whitespace-only string counts as missing, just as null does.
        assertThrows(IllegalArgumentException.class, () -> AssertUtils.notNull(" \t", "blank"));
        ConfigException given = ConfigException.exception("unset");
        // The overload taking an exception throws that same instance, and an empty string also
        // counts as missing.
        assertSame(given, assertThrows(ConfigException.class, () -> AssertUtils.notNull("", given)));
        assertSame(given, assertThrows(ConfigException.class, () -> AssertUtils.isTrue(false, given)));
        // A true condition returns without throwing.
        AssertUtils.isTrue(true, "never");
        assertEquals("no", assertThrows(IllegalArgumentException.class, () -> AssertUtils.isTrue(false, "no")).getMessage());
        assertSame(given, assertThrows(ConfigException.class, () -> AssertUtils.error(given)));
        assertEquals("err", assertThrows(IllegalArgumentException.class, () -> AssertUtils.error("err")).getMessage());
    }

    @Test
    void payModels() {
        WxPayParam.H5Info info = new WxPayParam.H5Info();
        info.setType(WxPayParam.H5Info.H5Type.Wap);
        info.setWap_url("https://m.example.com");
        // toJson wraps the fields in h5_info and writes the enum type by its name, Wap.
        JSONObject h5 = JSONUtil.parseObj(info.toJson()).getJSONObject("h5_info");
        assertEquals("Wap", h5.getStr("type"));
        assertEquals("https://m.example.com", h5.getStr("wap_url"));

        // Reusing the builder after changing mch_billno leaves first at B1 and carries appid into
        // second.
        GetHbInfoModel.GetHbInfoModelBuilder builder = GetHbInfoModel.builder().mch_billno("B1").appid("wx1").bill_type("MCHT");
        GetHbInfoModel first = builder.build();
        GetHbInfoModel second = builder.mch_billno("B2").build();
        assertEquals("B1", first.getMch_billno());
        assertEquals("B2", second.getMch_billno());
        assertEquals("wx1", second.getAppid());
        // sign is never set through the builder, so it stays null.
        assertNull(second.getSign());
        // OPENID carries the type string PERSONAL_OPENID.
        assertEquals("PERSONAL_OPENID", ReceiverType.OPENID.getType());
    }
}
