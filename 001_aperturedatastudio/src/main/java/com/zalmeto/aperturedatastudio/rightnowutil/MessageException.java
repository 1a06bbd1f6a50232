package com.zalmeto.aperturedatastudio.rightnowutil;

/**
 * A failure of a utility (loading a resource, reading a stream) with a message for the user.
 */
public class MessageException extends Exception {

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
