package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

/**
 * A value that a connection property cannot take. It carries the error code and the message
 * arguments from which ExceptionFactory.propertyTypeException makes the driver's exception.
 */
public class PropertyTypeException extends Exception {
    private final int errorCode;
    private final Object[] arguments;

    public PropertyTypeException(int errorCode, Object[] arguments, Throwable cause) {
        super("Error " + errorCode + (arguments == null ? "" : " " + java.util.Arrays.toString(arguments)), cause);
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
