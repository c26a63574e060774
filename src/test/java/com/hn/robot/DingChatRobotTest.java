/*
 * Sends DingTalk robot messages to a stub keyed by access token, which knows which tokens demand a
 * signature and with which secret, then checks the messages each token received, in order. Robots
 * come either from the robot.ding settings or from an explicit token and optional secret.
 */
package com.hn.robot;

import com.hn.TestSupport;
import com.hn.config.exception.ConfigException;
import com.hn.robot.dingtalk.DingChatRobot;
import com.hn.stubs.DingStub;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DingChatRobotTest {

    @Test
    void sendsTextUnsignedAndSigned() throws InterruptedException {
        DingStub ding = DingStub.start();
        // A null secret marks robot-plain as accepting unsigned requests.
        ding.robots.put("robot-plain", null);
        ding.robots.put("robot-signed", "SEC-robot");
        TestSupport.settings("robot.ding.accessToken", "robot-signed", "robot.ding.secretKey", "SEC-robot");
        // create() with no arguments reads both token and secret from the robot.ding settings.
        DingChatRobot.create().send("from settings");
        DingChatRobot.create("robot-plain").send("plain");
        DingChatRobot.create("robot-signed", "SEC-robot").send("signed");
        // later is built before the signature window drops to 100 ms and sends after a 200 ms
        // sleep; its message is still accepted, so the signature is computed at send time. The
        // finally block restores the window so later sends are not refused.
        DingChatRobot later = DingChatRobot.create("robot-signed", "SEC-robot");
        ding.signWindow = 100;
        try {
            Thread.sleep(200);
            later.send("later");
        } finally {
            ding.signWindow = 3600_000;
        }
        assertEquals(Arrays.asList("from settings", "signed", "later"), ding.messages.get("robot-signed"));
        assertEquals(Collections.singletonList("plain"), ding.messages.get("robot-plain"));
    }

    @Test
    void missingAccessTokenSettingRaises() {
        TestSupport.settings("robot.ding.accessToken", null);
        // With the token setting cleared, create() throws ConfigException.
        assertThrows(ConfigException.class, DingChatRobot::create);
    }
}
