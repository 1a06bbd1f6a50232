package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import com.ddtek.portal.api.IssueAPI;

/**
 * A connection property that cannot be read, set or checked: the error code of its message and the
 * arguments for the message's markers (the property's name, then the value given). As an issue of
 * a connection string it names the property and the value.
 */
public class PropertyError extends Exception implements IssueAPI {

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

    @Override
    public String getName() {
        return arguments != null && arguments.length > 0 && arguments[0] != null ? arguments[0].toString() : null;
    }

    @Override
    public String getValue() {
        return arguments != null && arguments.length > 1 && arguments[1] != null ? arguments[1].toString() : null;
    }

    @Override
    public String getProblem() {
        return errorCode == DefinitionTemplate.ERROR_INVALID_VALUE && getName() != null
                ? "The value " + getValue() + " is not valid for " + getName() + "." : getMessage();
    }

    @Override
    public boolean isUsed() {
        return true;
    }
}
