package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyException;

/** Builds the driver's errors from the numbered messages of Messages.properties. */
public final class ErrorFactory {
    private static final ResourceBundle MESSAGES =
        ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.Messages");

    private ErrorFactory() { }

    /** The message of the code with its arguments filled in, e.g. formatMessage(9500, 404). */
    public static String formatMessage(int code, Object... args) {
        String pattern;
        try {
            pattern = MESSAGES.getString(Integer.toString(code));
        } catch (MissingResourceException e) {
            pattern = "Error {0}";
            args = new Object[] {code};
        }
        return "[" + code + "] " + MessageFormat.format(pattern, args);
    }

    /**
     * An error of the code, which the exception carries negated (as driver error codes are); a
     * cause's message is appended. The context, when a LogBuilder, has
     * the error logged.
     */
    public static ProcessingException create(Object context, Throwable cause, int code, Object... args) {
        String message = formatMessage(code, args);
        if (cause != null && cause.getMessage() != null) {
            message += ": " + cause.getMessage();
        }
        if (context instanceof LogBuilder && ((LogBuilder) context).isLoggable(java.util.logging.Level.FINE)) {
            ((LogBuilder) context).startLogMessage(message).log(java.util.logging.Level.FINE, "ErrorFactory.create");
        }
        return new ProcessingException(message, cause, -code);
    }

    public static RuntimeException createException(Object context, Throwable cause, int code, Object... args) {
        return create(context, cause, code, args);
    }

    public static RuntimeException createError(Object context, Throwable cause, int code) {
        return create(context, cause, code);
    }

    /** The required connection property is not set. */
    public static RuntimeException missingProperty(String name) {
        return create(null, null, 9942, name);
    }

    public static RuntimeException wrap(PropertyException e) {
        return create(null, e, 9943);
    }
}
