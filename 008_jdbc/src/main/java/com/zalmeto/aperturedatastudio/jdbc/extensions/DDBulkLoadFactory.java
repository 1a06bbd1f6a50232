package com.zalmeto.aperturedatastudio.jdbc.extensions;

import com.zalmeto.aperturedatastudio.jdbc.base.BaseConnectionInternal;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Create a new instance of a DDBulkLoad class.  Returns DDBulkLoad interface.
 * <p>
 * The returned DDBulkLoad interface can be used to load bulk data efficiently.
 */
public final class DDBulkLoadFactory
{
    /**
     * Only the numbered checks below set errorNumber; zero means every check passed.
     */
    static final String footprint = "$Revision$";

    public static final DDBulkLoad getInstance(Connection connection) throws SQLException
    {
        BaseMessages errMsg;
        int errorNumber = 0;

        if(connection == null)
        {
            errorNumber = 6164;
        }
        else
        {
            // Checks run in order (null, closed, not internal), so only the first failing
            // condition is reported.
            if(connection.isClosed())
            {
                errorNumber = 6166;
            }
            else
            {
                // Only internal connections can create bulk load objects
                if ( ! (connection instanceof BaseConnectionInternal))
                {
                    errorNumber = 6165;
                }
            }
        }

        if (errorNumber == 0)
         {
            // Create Factory created object.
            return ((BaseConnectionInternal)connection).createBulkLoadObject();
        }
        else
        {
            errMsg   = new BaseMessages();
            // Every rejection is raised as an SQLException with SQLState HY000 and the message for
            // the recorded number.
            throw new SQLException(errMsg.formatMessage(errorNumber, null, false), "HY000");
        }
    }
}
