/*
 * Uploads to LOCAL under scene t, whose savePath lies in a JUnit temporary directory, from a File,
 * a stream, a path string and a multipart file, then reads each saved file from disk. It also
 * checks the operations LOCAL refuses, and that a key climbing out of savePath writes nothing.
 */
package com.hn.upload;

import cn.hutool.core.io.FileUtil;
import com.hn.TestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import static com.hn.upload.UploadPlatform.LOCAL;
import static org.junit.jupiter.api.Assertions.*;

/** Scene "t" keeps these settings apart from other tests that use LOCAL. */
class LocalUploadTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void settings() {
        // savePath is dir/up, the same folder read() resolves names against.
        TestSupport.settings("upload.local-t.savePath", dir.resolve("up").toString(), "upload.local-t.fileUrl", "http://cdn.test/");
    }

    private static String read(String name) {
        return FileUtil.readUtf8String(dir.resolve("up").resolve(name).toFile());
    }

    @Test
    void uploadsEachSourceAndDeletes() {
        File photo = FileUtil.writeUtf8String("png", dir.resolve("Photo.PNG").toFile());
        // The generated name is 32 hex characters plus the lowercased extension, so Photo.PNG
        // gives .png.
        String generated = FileUploadUtil.uploadFileByScene(LOCAL, "t", photo);
        assertTrue(generated.matches("[0-9a-f]{32}\\.png"), generated);
        assertEquals("png", read(generated));
        // A key with a subfolder is saved under savePath as s/a.txt and returned as given.
        assertEquals("s/a.txt", FileUploadUtil.uploadFileByScene(LOCAL, "t", new ByteArrayInputStream("stream".getBytes()), "s/a.txt"));
        assertEquals("stream", read("s/a.txt"));
        // The path-string variant copies the file at that path to p.png.
        FileUploadUtil.uploadFileByScene(LOCAL, "t", photo.getPath(), "p.png");
        assertEquals("png", read("p.png"));
        // getFileUpload returns the uploader itself; the multipart name A.JPG gives the extension
        // .jpg.
        String multipart = FileUploadUtil.getFileUpload(LOCAL, "t").uploadFile(new MockMultipartFile("f", "A.JPG", "image/jpeg", "jpg".getBytes()));
        assertTrue(multipart.matches("[0-9a-f]{32}\\.jpg"), multipart);
        assertEquals("jpg", read(multipart));
        FileUploadUtil.deleteFileByScene(LOCAL, "t", "p.png");
        assertFalse(dir.resolve("up/p.png").toFile().exists());
        assertEquals("http://cdn.test/", FileUploadUtil.getFileBaseUrlByScene(LOCAL, "t"));
    }

    @Test
    void refusesTokensTempUrlsAndPathsOutsideSavePath() {
        // LOCAL has neither a browser token nor temporary URLs, and both requests throw
        // UploadException.
        assertThrows(UploadException.class, () -> FileUploadUtil.getTokenByScene(LOCAL, "t"));
        assertThrows(UploadException.class, () -> FileUploadUtil.getTempDownUrlByScene(LOCAL, "t", "a.txt", 5));
        // ../x would resolve outside up/, so the upload is refused and the next line checks that
        // nothing was written at dir/x.
        assertThrows(UploadException.class, () -> FileUploadUtil.uploadFileByScene(LOCAL, "t", new ByteArrayInputStream(new byte[1]), "../x"));
        assertFalse(dir.resolve("x").toFile().exists());
    }
}
