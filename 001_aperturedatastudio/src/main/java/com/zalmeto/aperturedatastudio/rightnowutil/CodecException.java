package com.zalmeto.aperturedatastudio.rightnowutil;

/**
 * Text that can't be encoded or decoded.
 */
public class CodecException extends Exception {

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
