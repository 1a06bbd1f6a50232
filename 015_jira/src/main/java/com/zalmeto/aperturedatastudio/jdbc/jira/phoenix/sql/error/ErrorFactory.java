package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.error;

/** Makes unchecked errors that carry a numeric error code. */
public final class ErrorFactory {
    private ErrorFactory() {}

    public static RuntimeException create(int code) { return wrap(code, null); }

    public static RuntimeException wrap(int code, Throwable cause) { return new RuntimeException("error " + code, cause); }
}
