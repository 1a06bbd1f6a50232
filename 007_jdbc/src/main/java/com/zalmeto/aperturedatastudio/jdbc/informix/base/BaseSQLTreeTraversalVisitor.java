/*
 * Declares a callback given a request context and an integer position, returning a boolean.
 */
package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.sql.SQLException;

public interface BaseSQLTreeTraversalVisitor {
    public static final String revision = "$Revision$";

    boolean visit(RequestContext context, int position) throws SQLException;
}
