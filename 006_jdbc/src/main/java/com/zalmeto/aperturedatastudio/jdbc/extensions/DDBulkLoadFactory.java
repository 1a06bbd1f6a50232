package com.zalmeto.aperturedatastudio.jdbc.extensions;

import com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory for creating a new {@link DDBulkLoad} instance for a specified {@link java.sql.Connection}.
 */
public final class DDBulkLoadFactory {

    static final String footprint = "$Revision$";

    /**
     * Constructs a {@link DDBulkLoad} instance for a specified {@link java.sql.Connection}
     *
     * @param connection Connection for which a matching {@link DDBulkLoad} instance is to be constructed
     * @return A {@link DDBulkLoad} instance for the specified connection
     * @throws SQLException if connection is null, closed, or not a
     *                      {@link com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal}
     */
    public static final DDBulkLoad getInstance(Connection connection) throws SQLException {
        // Zero means every check passed; any other value is the message number of the first check
        // that failed.
        int messageNumber = 0;
        // Null is tested first so isClosed is never called on a null reference, and a closed
        // connection is reported before a wrong type.
        if (connection == null) {
            messageNumber = 6164;
        }
        else if (connection.isClosed()) {
            messageNumber = 6166;
        }
    	else if (!(connection instanceof BaseConnectionInternal)){
            messageNumber = 6165;
    	}
    	if (messageNumber == 0) {
    		// The cast holds because the instanceof check left messageNumber at zero.
    		return ((BaseConnectionInternal)connection).createBulkLoadObject();
        } else {
            BaseMessages messages = new BaseMessages();
            // Every failure uses SQLSTATE HY000; only the message differs.
            throw new SQLException(messages.a(messageNumber, null, false), "HY000");
        }
    }
}
