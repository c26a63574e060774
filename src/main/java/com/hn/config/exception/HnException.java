/*
 * Unchecked exception for this library's errors; the static exception factory builds one from a
 * message without a cause.
 */
package com.hn.config.exception;

public class HnException extends RuntimeException {

    public HnException() {
        super();
    }

    public HnException(String message) {
        super(message);
    }

    public HnException(String message, Throwable cause) {
        super(message, cause);
    }

    public static HnException exception(String message){
        return new HnException(message);
    }
}
