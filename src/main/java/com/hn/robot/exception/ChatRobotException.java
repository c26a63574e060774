/*
 * Exception for chat robot failures that keeps the underlying cause along with the message.
 */
package com.hn.robot.exception;

import com.hn.config.exception.HnException;

/**
 * 聊天机器人异常
 */
public class ChatRobotException extends HnException {

    public ChatRobotException(String message, Throwable cause) {
        super(message, cause);
    }
}
