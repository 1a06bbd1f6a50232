package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Builds the driver's errors from the numbered messages of Messages.properties. */
public final class ErrorFactory {
    private static final ResourceBundle MESSAGES =
        ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Messages");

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

    /** An error of the code; a cause's message is appended. The context names the connection. */
    public static PhoenixException create(Object context, Throwable cause, int code, Object... args) {
        String message = formatMessage(code, args);
        if (cause != null && cause.getMessage() != null) {
            message += ": " + cause.getMessage();
        }
        if (context instanceof String) {
            message = context + " " + message;
        }
        return new PhoenixException(message, cause, code);
    }

    public static PhoenixException createException(Object context, Throwable cause, int code) {
        return create(context, cause, code);
    }
}
