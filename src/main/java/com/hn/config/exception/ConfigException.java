/*
 * Exception for configuration errors; the static exception factory lets callers write throw
 * ConfigException.exception(message).
 */
package com.hn.config.exception;

/**
 * 配置异常
 */
public class ConfigException extends HnException {

    public ConfigException(String message) {
        super(message);
    }

    public static ConfigException exception(String message) {
        return new ConfigException(message);
    }
}
