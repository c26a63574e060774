/*
 * Uploads to QI_NIU against a stub that knows one key pair, bucket hn and domain files.qiniu.test,
 * then fetches objects through temporary download URLs and deletes them. It also uploads with the
 * SDK using a token from getToken, checks that a wrong region or secret is refused, and that
 * getFluxData sends a flux query.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import com.hn.TestSupport;
import com.hn.stubs.QiniuStub;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import static com.hn.upload.UploadPlatform.QI_NIU;
import static org.junit.jupiter.api.Assertions.*;

class QiNiuUploadTest {

    static QiniuStub stub;

    @BeforeAll
    static void start() {
        stub = QiniuStub.start("qak", "qsk", "hn", "files.qiniu.test");
        for (String scene : new String[]{"", "-bad", "-key"}) {
            String p = "upload.qiNiu" + scene;
            // Scene -key has a wrong secret and scene -bad an unknown region; the rest matches the
            // default.
            TestSupport.settings(p + ".accessKey", "qak", p + ".secretKey", scene.equals("-key") ? "wrong" : "qsk", p + ".bucket", "hn",
                    p + ".fileUrl", "http://files.qiniu.test", p + ".region", scene.equals("-bad") ? "nowhere" : "huadong");
        }
    }

    /**
     * Builds the request only; callers execute it and read the body or status.
     */
    private static HttpRequest get(String key, int minutes) {
        return HttpRequest.get(FileUploadUtil.getTempDownUrl(QI_NIU, key, minutes));
    }

    @Test
    void uploadsFetchesAndDeletes(@TempDir Path dir) throws Exception {
        File file = FileUtil.writeUtf8String("from file", dir.resolve("a.txt").toFile());
        // A key holding a slash and a space is stored and fetched back under exactly that name.
        assertEquals("d/a b.txt", FileUploadUtil.uploadFile(QI_NIU, file, "d/a b.txt"));
        assertFalse(TestSupport.isOpen(file));
        assertEquals("s.txt", FileUploadUtil.uploadFile(QI_NIU, new ByteArrayInputStream("from stream".getBytes()), "s.txt"));
        assertEquals("from file", get("d/a b.txt", 5).execute().body());
        assertEquals("from stream", get("s.txt", 5).execute().body());
        // -1 minutes yields an already expired URL, which the stub answers with 401.
        assertEquals(401, get("s.txt", -1).execute().getStatus());
        FileUploadUtil.deleteFile(QI_NIU, "s.txt");
        assertEquals(404, get("s.txt", 5).execute().getStatus());
        // Deleting the same key a second time throws, because the object is already gone.
        assertThrows(UploadException.class, () -> FileUploadUtil.deleteFile(QI_NIU, "s.txt"));
    }

    @Test
    void tokenUploadsFromAClient() throws Exception {
        // getToken without a key returns an upload token that the SDK's UploadManager accepts for
        // the huadong region.
        String token = (String) FileUploadUtil.getToken(QI_NIU);
        new UploadManager(new Configuration(Region.huadong())).put("client".getBytes(), "c.txt", token);
        assertArrayEquals("client".getBytes(), stub.objects.get("c.txt"));
    }

    @Test
    void unknownRegionIsRefused() {
        // Region "nowhere" in scene bad and the wrong secret in scene key both end in
        // UploadException.
        assertThrows(UploadException.class, () -> FileUploadUtil.uploadFileByScene(QI_NIU, "bad", new ByteArrayInputStream(new byte[1]), "x"));
        assertThrows(UploadException.class, () -> FileUploadUtil.uploadFileByScene(QI_NIU, "key", new ByteArrayInputStream(new byte[1]), "x"));
    }

    @Test
    void fluxDataIsQueried() {
        ((QiNiuUpload) FileUploadUtil.getFileUpload(QI_NIU)).getFluxData();
        // The queried domain is static.demo.example, which is not the host of the configured
        // fileUrl.
        assertEquals("static.demo.example", stub.fluxQueries.get(0).getStr("domains"));
    }
}
