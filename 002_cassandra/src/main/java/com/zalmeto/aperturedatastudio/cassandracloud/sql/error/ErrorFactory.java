package com.zalmeto.aperturedatastudio.cassandracloud.sql.error;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds exceptions from numbered messages in the messages bundle beside this class.
 */
public class ErrorFactory {
    public static final Logger logger = Logger.getLogger("com.zalmeto.aperturedatastudio.cassandracloud.sql");

    private static final ResourceBundle messages =
            ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.cassandracloud.sql.error.messages");

    public static SqlException create(int code, String[] args) {
        String message = MessageFormat.format(messages.getString(String.valueOf(code)), (Object[]) args);
        if (logger.isLoggable(Level.CONFIG))
            logger.log(Level.CONFIG, message);
        return new SqlException(null, message, "HY000", code);
    }

    public static SqlException fromCode(int code) {
        return create(code, new String[0]);
    }
}
