/*
 * Uploads to Minio against a stub with a correct default scene and a "-bad" scene, fetches objects
 * through presigned GET URLs, deletes them and uploads through a presigned PUT token. The stub
 * keeps objects in a map keyed by "bucket/key", which assertions read directly.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import com.hn.TestSupport;
import com.hn.stubs.MinioStub;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import static com.hn.upload.UploadPlatform.Minio;
import static org.junit.jupiter.api.Assertions.*;

class MinioUploadTest {

    static MinioStub stub;

    @BeforeAll
    static void start() {
        stub = MinioStub.start("mak", "msk", "hn-files");
        for (String scene : new String[]{"", "-bad"}) {
            String p = "upload.minio" + scene;
            // The -bad scene differs from the default only in its secret key.
            TestSupport.settings(p + ".endpoint", stub.url, p + ".accessKey", "mak", p + ".secretKey", scene.isEmpty() ? "msk" : "wrong",
                    p + ".bucket", "hn-files", p + ".fileUrl", stub.url + "/hn-files");
        }
    }

    @Test
    void uploadsFetchesAndDeletes(@TempDir Path dir) throws Exception {
        File file = FileUtil.writeUtf8String("from file", dir.resolve("a.txt").toFile());
        assertEquals("a.txt", FileUploadUtil.uploadFile(Minio, file, "a.txt"));
        assertEquals("d/s.txt", FileUploadUtil.uploadFile(Minio, new ByteArrayInputStream("from stream".getBytes()), "d/s.txt"));
        // getTempDownUrl gives a presigned GET URL, so plain HTTP with no credentials can fetch
        // it.
        assertEquals("from file", HttpUtil.get(FileUploadUtil.getTempDownUrl(Minio, "a.txt", 5)));
        assertArrayEquals("from stream".getBytes(), stub.objects.get("hn-files/d/s.txt"));
        FileUploadUtil.deleteFile(Minio, "a.txt");
        // After the delete, a freshly signed URL still reaches the stub but gets 404.
        assertEquals(404, HttpRequest.get(FileUploadUtil.getTempDownUrl(Minio, "a.txt", 5)).execute().getStatus());
        // A wrong secret makes the upload throw UploadException, and isOpen then reports the
        // source file as not open even after the failure.
        assertThrows(UploadException.class, () -> FileUploadUtil.uploadFileByScene(Minio, "bad", file, "b.txt"));
        assertFalse(TestSupport.isOpen(file));
    }

    @Test
    void tokenIsAPresignedPut() {
        // For Minio, getToken returns a presigned PUT URL for key p.txt, so an unauthenticated PUT
        // stores the object.
        String url = (String) FileUploadUtil.getToken(Minio, "p.txt");
        assertEquals(200, HttpRequest.put(url).body("put").execute().getStatus());
        assertEquals("put", HttpUtil.get(FileUploadUtil.getTempDownUrl(Minio, "p.txt", 5)));
    }
}
