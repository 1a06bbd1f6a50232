package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;

/**
 * The errors of reading configuration and metadata into the driver's types and options.
 */
public final class ConversionErrors {
    private ConversionErrors() {
    }

    /** Throws the error of the code with its arguments. */
    public static void raiseError(int errorCode, Object[] arguments) {
        throw PhoenixErrorFactory.createErrorWithArgs(errorCode, arguments);
    }

    /** The error of an option value that its definition rejects. */
    public static PhoenixException createErrorFromPropertyError(PropertyError error) {
        return PhoenixErrorFactory.createErrorFromPropertyError(error);
    }

    /** A required option has no value (9540, the option's name). */
    public static PhoenixException missingOption(String option) {
        return PhoenixErrorFactory.createErrorWithArgs(9540, option);
    }
}
