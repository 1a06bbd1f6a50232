package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The errors of the SQL layer, made the way its HSQLDB origin makes them. A code's text is
 * "SSSSS message": from the layer's bundles (sql-state-messages, cloud-error-messages; keys
 * starting with the code), else from HSQLDB's message table, whose numbering the engine keeps,
 * else "S1000 Error code". "$$" markers in the message take the arguments in order. The vendor
 * code of the exception is the negated error code.
 */
public final class ErrorFactory {

    private static final int SQL_STATE_DIGITS = 5;
    private static final int ERROR_CODE_BASE = 11;
    private static Map<Integer, String> texts;

    private ErrorFactory() {
    }

    private static synchronized String bundleText(int code) {
        if (texts == null) {
            texts = new HashMap<>();
            for (String name : new String[] {"sql-state-messages", "cloud-error-messages"}) {
                try {
                    ResourceBundle b = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.resources." + name);
                    for (String key : b.keySet()) {
                        int c = StringUtils.parseErrorCode(key);
                        String v = b.getString(key);
                        if (c > 0 && v.matches("[A-Z0-9]{5} .*")) {
                            texts.put(c, v);
                        }
                    }
                } catch (MissingResourceException e) {
                    // a layer without this bundle has only HSQLDB's texts
                }
            }
        }
        return texts.get(code);
    }

    /** The "SSSSS message" text of code. */
    static String text(int code) {
        String t = bundleText(code);
        if (t == null) {
            t = org.hsqldb.error.Error.getMessage(code);
        }
        return t != null ? t : "S1000 Error " + code;
    }

    private static String insert(String message, Object[] args) {
        if (args == null) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        int last = 0;
        for (Object a : args) {
            int at = message.indexOf("$$", last);
            if (at < 0) {
                break;
            }
            sb.append(message, last, at).append(a == null ? "" : a.toString());
            last = at + 2;
        }
        return sb.append(message.substring(last)).toString();
    }

    public static String getStateString(int code) {
        return text(code).substring(0, SQL_STATE_DIGITS);
    }

    /**
     * The error of code with the arguments in its markers; the text of a subCode is appended, and
     * a subCode of 11 or more is reported as the vendor code instead of code.
     */
    public static SqlException error(Throwable cause, int code, int subCode, Object[] args) {
        String t = text(code);
        String message = t.substring(SQL_STATE_DIGITS + 1);
        if (subCode != 0) {
            message += text(subCode).substring(SQL_STATE_DIGITS);
        }
        return new SqlException(cause, insert(message, args), t.substring(0, SQL_STATE_DIGITS), -(subCode < ERROR_CODE_BASE ? code : subCode));
    }

    /** The error of code, with add after ": " when given. */
    public static SqlException error(Throwable cause, int code, String add) {
        String t = text(code);
        String message = t.substring(SQL_STATE_DIGITS + 1);
        return new SqlException(cause, add == null ? message : message + ": " + add, t.substring(0, SQL_STATE_DIGITS), -code);
    }

    public static SqlException error(int code) {
        return error((Throwable) null, code, (String) null);
    }

    public static SqlException error(int code, String add) {
        return error((Throwable) null, code, add);
    }

    public static SqlException error(int code, Object[] args) {
        return error(null, code, 0, args);
    }

    /** The error of code caused by cause, whose message is put in the code's marker. */
    public static SqlException error(int code, Throwable cause) {
        return error(cause, code, 0, new Object[] {cause == null ? null : cause.toString()});
    }

    /** An error raised where no checked exception may be thrown; the same exception here. */
    public static SqlException runtimeError(int code, String add) {
        return error(code, add);
    }
}
