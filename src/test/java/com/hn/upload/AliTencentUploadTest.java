/*
 * Runs the same upload, temporary URL, delete and base URL checks for UploadPlatform Ali and
 * Tencent against OSS and COS stubs, plus each platform's browser token. Settings are written once
 * for three scenes: the default, "-bad" with wrong secrets, and "-half" with no fileUrl.
 * FileUploadUtil methods that take a scene read upload.ali-<scene> or upload.tencent-<scene>; the
 * others read the unsuffixed keys.
 */
package com.hn.upload;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;
import com.hn.TestSupport;
import com.hn.config.exception.ConfigException;
import com.hn.stubs.CosStub;
import com.hn.stubs.OssStub;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicSessionCredentials;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.region.Region;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AliTencentUploadTest {

    @BeforeAll
    static void stubs() {
        String oss = OssStub.start("oss-ak", "oss-sk", "hn-oss").url;
        CosStub.start("cos-id", "cos-key");
        // The empty scene writes the default keys; the three scenes differ only in the secrets and
        // in whether fileUrl is set.
        for (String scene : new String[]{"", "-bad", "-half"}) {
            String ali = "upload.ali" + scene;
            String cos = "upload.tencent" + scene;
            // null stands for the correct secret of each platform.
            String secret = scene.equals("-bad") ? "wrong" : null;
            TestSupport.settings(ali + ".endpoint", oss, ali + ".accessKey", "oss-ak", ali + ".secretKey", secret == null ? "oss-sk" : secret,
                    ali + ".bucket", "hn-oss", cos + ".secretId", "cos-id", cos + ".secretKey", secret == null ? "cos-key" : secret,
                    cos + ".region", "ap-guangzhou", cos + ".bucket", "hn-1250000000");
            // Leaving fileUrl unset for -half is what makes getFileUpload refuse that scene.
            if (!scene.equals("-half")) {
                TestSupport.settings(ali + ".fileUrl", "https://files.test/ali", cos + ".fileUrl", "https://files.test/cos");
            }
        }
    }

    /**
     * Returns the content type and body joined by one space, so a single assertion checks both. An
     * error status surfaces as an IOException from getInputStream.
     */
    private static String fetch(String url) throws IOException {
        URLConnection c = new URL(url).openConnection();
        return c.getContentType() + " " + IoUtil.readUtf8(c.getInputStream());
    }

    @ParameterizedTest
    @EnumSource(names = {"Ali", "Tencent"})
    void uploadFetchDelete(UploadPlatform p) throws IOException {
        File file = FileUtil.writeUtf8String("hello", FileUtil.file(FileUtil.getTmpDir(), "hn-up/note.txt"));
        // With no key given, the name is 32 hex characters plus the file's extension.
        String name = FileUploadUtil.uploadFile(p, file);
        assertTrue(name.matches("[0-9a-f]{32}\\.txt"), name);
        assertEquals("text/plain hello", fetch(FileUploadUtil.getTempDownUrl(p, name, 5)));

        // With an explicit key, uploadFile returns the key unchanged.
        assertEquals("dir/s.bin", FileUploadUtil.uploadFile(p, new ByteArrayInputStream(new byte[]{'h', 'i'}), "dir/s.bin"));
        String url = FileUploadUtil.getTempDownUrl(p, "dir/s.bin", 5);
        assertTrue(fetch(url).endsWith(" hi"));
        FileUploadUtil.deleteFile(p, "dir/s.bin");
        // The same URL worked before the delete, so this failure shows the object is gone.
        assertThrows(IOException.class, () -> fetch(url));
        // an expired URL is refused
        assertThrows(IOException.class, () -> fetch(FileUploadUtil.getTempDownUrl(p, name, -1)));
        // getFileBaseUrl returns the configured fileUrl for the platform.
        assertEquals("https://files.test/" + (p == UploadPlatform.Ali ? "ali" : "cos"), FileUploadUtil.getFileBaseUrl(p));
    }

    @ParameterizedTest
    @EnumSource(names = {"Ali", "Tencent"})
    void sceneKeys(UploadPlatform p) {
        // The regex accepts both "Error Code: " and "ErrorCode]: ", and (?s) lets .* cross line
        // breaks in the message.
        UploadException e = assertThrows(UploadException.class,
                () -> FileUploadUtil.uploadFileByScene(p, "bad", new ByteArrayInputStream(new byte[1]), "x"));
        // the SDK's own reading of the service's error
        assertTrue(e.getMessage().matches("(?s).*Error ?Code]?: SignatureDoesNotMatch.*"), e.getMessage());
        // The ConfigException comes from building the uploader for scene half, and it names the
        // missing fileUrl.
        ConfigException c = assertThrows(ConfigException.class, () -> FileUploadUtil.getFileUpload(p, "half"));
        assertTrue(c.getMessage().contains("fileUrl"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aliToken() {
        // The Ali token is a form-post policy: accessid, dir, expire, a Base64 policy and its
        // signature.
        Map<String, String> token = (Map<String, String>) FileUploadUtil.getToken(UploadPlatform.Ali, "img/");
        assertEquals("oss-ak", token.get("accessid"));
        assertEquals("img/", token.get("dir"));
        // expire is in epoch seconds, hence the comparison with milliseconds divided by 1000.
        assertTrue(Long.parseLong(token.get("expire")) > System.currentTimeMillis() / 1000);
        // The policy restricts object keys to those starting with the requested dir img/.
        assertTrue(Base64.decodeStr(token.get("policy")).contains("[\"starts-with\",\"$key\",\"img/\"]"));
        // Recomputing HMAC-SHA1 over the Base64 policy string with the secret key, Base64-encoded,
        // must give the returned signature.
        assertEquals(SecureUtil.hmacSha1("oss-sk").digestBase64(token.get("policy"), false), token.get("signature"));
    }

    @Test
    void tencentToken() {
        // The Tencent token carries temporary credentials, which a plain COSClient uses here as a
        // browser would.
        JSONObject credentials = ((JSONObject) FileUploadUtil.getToken(UploadPlatform.Tencent, "img/")).getJSONObject("credentials");
        COSClient browser = new COSClient(new BasicSessionCredentials(credentials.getStr("tmpSecretId"),
                credentials.getStr("tmpSecretKey"), credentials.getStr("sessionToken")), new ClientConfig(new Region("ap-guangzhou")));
        browser.putObject("hn-1250000000", "img/a.txt", "a");
        // A put outside img/ is refused, so the credentials only cover the requested prefix.
        assertThrows(CosServiceException.class, () -> browser.putObject("hn-1250000000", "b.txt", "b"));
        browser.shutdown();
    }
}
