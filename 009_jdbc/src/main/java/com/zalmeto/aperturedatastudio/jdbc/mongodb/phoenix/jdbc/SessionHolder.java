/*
 * Wraps one SqlSession, given at construction, in a holder object; footprint holds a revision
 * marker string.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

class SessionHolder {
    static String footprint = "$Revision$";

    SqlSession session;
    SessionHolder(SqlSession sessionToHold) { session = sessionToHold; }
}
