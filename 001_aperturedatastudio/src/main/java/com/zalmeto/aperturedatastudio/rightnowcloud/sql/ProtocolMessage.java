package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/**
 * A request or reply of the in-process protocol between the JDBC front end and the
 * embedded SQL engine.
 */
public class ProtocolMessage {

    /** Reply type of an error. */
    public static final int ERROR = 2;

    public int type;
    private String messageText;
    private String sourceName;
    private int errorCode;

    public ProtocolMessage(int type) {
        this.type = type;
    }

    /** An error reply carrying the message of the throwable. */
    public ProtocolMessage(Throwable t, String sourceName) {
        this(ERROR);
        this.messageText = t.getMessage() != null ? t.getMessage() : t.toString();
        this.sourceName = sourceName;
        if (t instanceof java.sql.SQLException)
            this.errorCode = ((java.sql.SQLException) t).getErrorCode();
    }

    public String getMessageText() {
        return messageText;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
