/*
 * Declares getting and setting the current user of a pooled connection.
 */
package com.zalmeto.aperturedatastudio.jdbc.extensions;

import java.sql.SQLException;

public interface ExtPooledConnection {
    static final String footprint = "$Revision$";

    String getCurrentUser() throws SQLException;

    void setCurrentUser(String user) throws SQLException;
}
