/*
 * Declares factory methods for NClob and SQLXML objects on a pooled connection.
 */
package com.zalmeto.aperturedatastudio.jdbc.extensions;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

public interface ExtPooledConnection40 {
    static final String footprint = "$Revision$";

    NClob createNClob() throws SQLException;

    SQLXML createSQLXML() throws SQLException;
}
