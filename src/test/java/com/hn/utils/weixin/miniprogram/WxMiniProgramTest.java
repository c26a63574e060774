/*
 * Drives WxMiniProgram login, access token, decryption and QR code calls against WeixinStub. A
 * static block registers two apps with the stub and writes the matching settings. create() then
 * reads the wx.smallProgram keys, and create("shop") reads the wx.smallProgram-shop keys.
 * Decryption needs no server: the test encrypts its own payloads with AES/CBC under keys it makes
 * itself, and checks that WxMiniProgram reads them back.
 */
package com.hn.utils.weixin.miniprogram;

import com.hn.stubs.WeixinStub;
import com.hn.utils.weixin.exception.WxException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import static com.hn.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.*;

/** Mini program login, token, decryption and codes against the api.weixin.qq.com stand-in. */
class WxMiniProgramTest {

    /**
     * One stub is shared by every test in the class, so the codes, pages and token counts the
     * tests add stay in place across them.
     */
    private static final WeixinStub stub = WeixinStub.start();

    static {
        stub.apps.put("wx-a", "sa");
        stub.apps.put("wx-shop", "ss");
        settings("wx.smallProgram.appId", "wx-a", "wx.smallProgram.appSecret", "sa",
                "wx.smallProgram-shop.appId", "wx-shop", "wx.smallProgram-shop.appSecret", "ss");
    }

    @Test
    void loginAndToken() {
        // Login codes are registered as "appId/code", so c1 is valid only for wx-a and c2 is valid
        // only for wx-shop.
        stub.codes.put("wx-a/c1", "open-1");
        stub.codes.put("wx-shop/c2", "open-2");
        Code2Session.Result login = WxMiniProgram.create().code2Session("c1");
        assertEquals("open-1", login.getOpenid());
        assertEquals(16, Base64.getDecoder().decode(login.getSession_key()).length);
        assertEquals("open-2", WxMiniProgram.create("shop").code2Session("c2").getOpenid());
        // Using c1 a second time gives the stub's 40029 error, which reaches the caller as a
        // WxException with the message "[40029]invalid code".
        assertEquals("[40029]invalid code", assertThrows(WxException.class,
                () -> WxMiniProgram.create().code2Session("c1")).getMessage());

        WxMiniProgram mp = WxMiniProgram.create("shop");
        // The request count is taken before the first token call, so the test does not depend on
        // tokens fetched by other tests.
        int asked = stub.tokenRequests.get();
        String token = mp.getAccessToken();
        assertTrue(stub.tokens.contains(token));
        assertEquals(token, mp.getAccessToken());
        // Two getAccessToken calls on one instance make only one token request, so the second call
        // reuses the first token.
        assertEquals(asked + 1, stub.tokenRequests.get());
    }

    @Test
    void decrypt() throws Exception {
        // A key of sixteen 1-bytes and an IV of sixteen 2-bytes give AES-128 CBC parameters of the
        // right size.
        String key = b64(1), iv = b64(2);
        String phone = encrypt("{\"phoneNumber\":\"+86 13800000000\",\"purePhoneNumber\":\"13800000000\"}", key, iv);
        assertEquals("13800000000", WxMiniProgram.getPhoneNumber(phone, iv, key));
        String user = encrypt("{\"openId\":\"open-1\",\"nickName\":\"小明\",\"gender\":1,\"city\":\"杭州\"}", key, iv);
        WxUserInfo info = WxMiniProgram.getUserInfo(user, iv, key);
        assertEquals("小明", info.getNickName());
        assertEquals(1, info.getGender());
        assertEquals("open-1", info.getOpenId());
        // Decrypting with a different key must fail with WxException.
        assertThrows(WxException.class, () -> WxMiniProgram.getUserInfo(user, iv, b64(3)));
        // The payload decrypts, but to plain digits rather than JSON, and this must also fail with
        // WxException.
        assertThrows(WxException.class, () -> WxMiniProgram.getPhoneNumber(encrypt("13800000000", key, iv), iv, key));
    }

    @Test
    void codes(@TempDir Path dir) throws Exception {
        stub.pages.add("pages/index");
        WxMiniProgram.QRCode qr = WxMiniProgram.create().qrCode();
        String file = dir.resolve("a/get.png").toString();
        // The target sits in a subfolder that does not exist yet, and get returns the path it
        // wrote to. The PNG width matches the requested size of 200.
        assertEquals(file, qr.get("pages/index?id=1", 200, file));
        assertEquals(200, ImageIO.read(new File(file)).getWidth());
        // Without a file argument, get returns something ImageIO can read directly.
        assertEquals(300, ImageIO.read(qr.get("pages/index", 300)).getWidth());
        assertEquals(280, ImageIO.read(qr.createQRCode("pages/index", 280)).getWidth());
        file = dir.resolve("unlimited.png").toString();
        qr.getUnlimited("id=1", "pages/index", 430, file);
        assertEquals(430, ImageIO.read(new File(file)).getWidth());
        String missing = file + ".x";
        // A page the stub does not know gives 41030 as a WxException.
        assertEquals("[41030]所传page页面不存在，或者小程序没有发布", assertThrows(WxException.class,
                () -> qr.getUnlimited("id=1", "pages/none", 430, missing)).getMessage());
    }

    /**
     * Builds a 16-byte value filled with one byte and returns it as Base64. It serves as a test
     * key or IV.
     */
    private static String b64(int fill) {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) fill);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Encrypts UTF-8 text with AES/CBC/PKCS5Padding and returns Base64, the form in which
     * getPhoneNumber and getUserInfo take their data.
     */
    private static String encrypt(String text, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(iv)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
