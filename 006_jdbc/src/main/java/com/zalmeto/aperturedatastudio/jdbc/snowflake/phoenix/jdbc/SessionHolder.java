/*
 * Wraps one Session reference in a package-visible, reassignable field.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;

class SessionHolder
{
    static String footprint = "$Revision$";

    Session session;

    SessionHolder (Session session)
    {
        this.session = session;
    }
}
