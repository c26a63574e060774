/*
 * Helpers shared by the tests: database settings that the db.url, db.user and db.password system
 * properties can override, a way to write config pairs, a check for open file handles, and the
 * LOCAL upload settings.
 */
package com.hn;

import com.hn.config.HnConfigUtils;

import java.io.File;
import java.io.IOException;

/** Shared test set-up: the MariaDB the tests use, and settings for the code under test. */
public final class TestSupport {

    public static final String DB_URL = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test");
    public static final String DB_USER = System.getProperty("db.user", "root");
    public static final String DB_PASSWORD = System.getProperty("db.password", "");

    /** Where LOCAL uploads land in the tests. */
    public static final String LOCAL_SAVE_PATH = "target/local-upload";

    private TestSupport() {
    }

    /** Sets settings from key, value pairs through HnConfigUtils. */
    public static void settings(String... keyValues) {
        // Arguments are read as alternating keys and values, so ("a", "1", "b", "2") sets a=1 and
        // b=2. An odd count fails on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            HnConfigUtils.setConfig(keyValues[i], keyValues[i + 1]);
        }
    }

    /** Whether this JVM holds the file open (Linux: /proc/self/fd). */
    public static boolean isOpen(File file) throws IOException {
        // Each entry under /proc/self/fd links to a file this process has open. Canonical paths
        // resolve those links so they can be compared with the file's real path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
                return true;
            }
        }
        return false;
    }

    /** The LOCAL upload platform's settings, the same for every test in the JVM. */
    public static void localUpload() {
        settings("upload.local.savePath", LOCAL_SAVE_PATH, "upload.local.fileUrl", "http://127.0.0.1/files/");
    }
}
