/*
 * Schema error carrying a message, a source name and a numeric code, built from plain values, from
 * a ProtocolMessage or from another Throwable.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.error;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.ProtocolMessage;

public class SchemaException extends Exception {
    static String revision = "$Revision$";
    private String message;
    private String sourceName;
    private int errorCode;
    
    public SchemaException(String msg, String tblName, int errCode) {
        message = msg;
        sourceName = tblName;
        errorCode = errCode;
    }
    
    public SchemaException(ProtocolMessage pm) {
        message = pm.getMessageText();
        sourceName = pm.getSourceName();
        errorCode = pm.getErrorCode();
    }
    
    /**
     * Only the upstream's toString text is kept; the Throwable is not passed on as the cause.
     */
    public SchemaException(Throwable upstream, String tblName, int errCode) {
        message = upstream.toString();
        sourceName = tblName;
        errorCode = errCode;
    }
    
    /**
     * No constructor hands msg to Exception, so this override supplies the stored message.
     */
    @Override
    public String getMessage() {
        return message;
    }
     
    public String getSourceName() {
        return sourceName;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
