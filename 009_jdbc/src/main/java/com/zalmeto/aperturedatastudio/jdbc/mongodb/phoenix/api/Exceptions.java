package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

/**
 * The static error helpers of ExceptionFactory (ioException, newException, logException,
 * uriSyntaxException, unsupportedCommand) under a short name; never instantiated.
 */
public final class Exceptions extends ExceptionFactory {
    private Exceptions() {
        super(null, null);
    }
}
