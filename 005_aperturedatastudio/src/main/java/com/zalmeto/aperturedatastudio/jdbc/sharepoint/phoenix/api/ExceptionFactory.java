package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

/** Builds errors with message arguments; see ErrorFactory. */
public final class ExceptionFactory {
    private ExceptionFactory() { }

    public static PhoenixException create(Object context, Throwable cause, int code, Object[] args) {
        return ErrorFactory.create(context, cause, code, args);
    }
}
