/*
 * Hands out the bulk-load object of a JDBC connection. getInstance checks null, then closed, then
 * whether the connection is a BaseConnectionInternal, and either returns its getBulkLoad result or
 * throws.
 */
package com.zalmeto.aperturedatastudio.jdbc.extensions;

import com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

public final class DDBulkLoadFactory {
    static final String footprint = "$Revision$";

    public static final com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad getInstance(Connection conn) throws SQLException {
        int errNum = 0;
        if (conn == null) {
            errNum = 6164;
        } else if (conn.isClosed()) {
            errNum = 6166;
        } else if (!(conn instanceof BaseConnectionInternal)) {
            errNum = 6165;
        }

        // The first failed check sets the code, and BaseMessages turns it into the text of an
        // SQLException with SQLState HY000.
        if (errNum == 0) {
            return ((BaseConnectionInternal) conn).getBulkLoad();
        } else {
            BaseMessages bm = new BaseMessages();
            throw new SQLException(bm.getMessage(errNum, null, false), "HY000");
        }
    }
}
