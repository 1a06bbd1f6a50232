package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

/**
 * A connection property that cannot be read, set or checked: the error code of its message and the
 * arguments for the message's markers.
 */
public class PropertyError extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final Object[] arguments;

    public PropertyError(int errorCode, Object... arguments) {
        this(null, errorCode, arguments);
    }

    public PropertyError(Throwable cause, int errorCode, Object... arguments) {
        super("property error " + errorCode, cause);
        this.errorCode = errorCode;
        this.arguments = arguments;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
