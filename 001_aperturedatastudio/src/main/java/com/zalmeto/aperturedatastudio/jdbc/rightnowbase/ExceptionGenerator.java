package com.zalmeto.aperturedatastudio.jdbc.rightnowbase;

import com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudMessages;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.MissingResourceException;

/**
 * Makes the driver's SQLExceptions, with the text of the numbered message.
 */
public class ExceptionGenerator {

    private final CloudMessages messages;

    public ExceptionGenerator(CloudMessages messages) {
        this.messages = messages;
    }

    public SQLException getException(int messageNum, String[] args, String sqlState) {
        String text;
        try {
            text = messages.getText(messageNum, args);
        } catch (MissingResourceException e) {
            text = "[" + messageNum + "]" + (args == null ? "" : " " + String.join(", ", args));
        }
        return new SQLException(text, sqlState, messageNum);
    }

    public SQLException createException(int messageNum, String[] args, String sqlState) {
        return getException(messageNum, args, sqlState);
    }

    public SQLException wrapException(MalformedURLException e) {
        SQLException ex = new SQLException(e.getMessage(), "08001");
        ex.initCause(e);
        return ex;
    }
}
