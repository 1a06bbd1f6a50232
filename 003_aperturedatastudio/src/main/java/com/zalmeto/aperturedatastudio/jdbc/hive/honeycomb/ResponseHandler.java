/*
 * Base for the protocol objects a HoneycombStatement drives: five operations are abstract, and the
 * rest default to doing nothing or returning 0 or null, so a subclass overrides only what its
 * protocol uses. The statement, reader and session fields are shared with subclasses, and
 * resetReader and readWithTimeout need them set before use. Helpers here map server error text to
 * SQLSTATE codes, skip the unread part of a packet, and dump reader contents for diagnostics.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.ServerProtocol;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;

public abstract class ResponseHandler
        extends ServerProtocol
{
    public static String footprint = "$Revision$";
    InputStream inputStream = null;
    /**
     * Back reference used to reach the transport's read buffer and the owning connection's network
     * timeout.
     */
    public HoneycombStatement statement;
    public PacketReader reader = null;
    protected PacketWriter session = null;

    public abstract boolean isResultReady() throws SQLException;

    public abstract void getResultSetMetadata() throws SQLException;

    public abstract int executeShow(String what, ArrayList<String> list) throws SQLException;

    public abstract int bufferResultRows(HiveResultSet resultSet, int originalCount) throws SQLException;

    public abstract String getInfo(int infoType) throws SQLException;

    public void closeResponse() throws SQLException {};

    public void setFetchWindow(HiveResultSet rs, int cmd, int offset, boolean reverse) throws SQLException {};

    public void flush() throws SQLException {};

    public int fetchRows(HiveResultSet rs, int rowsToFetch) throws SQLException {return 0;};

    public String getDelegationToken(String owner, String renewer) throws SQLException {return null;};

    public void cancelDelegationToken(String token) throws SQLException {};

    public void renewDelegationToken(String token) throws SQLException {};

    /**
     * HoneycombStatement sends every statement and probe query through this; the default sends
     * nothing.
     */
    public void executeSql(String sql) throws SQLException {};

    public int executeWithParams(String sql, ArrayList<String> names, ArrayList<String> types, ArrayList<String> parameters, boolean showResultInfo) throws SQLException {return 0;};

    public void finishExecute() throws SQLException {};

    public int prepareSql(String sql, ArrayList<String> names) throws SQLException {return 0;};

    public int getColumnType(int index) throws SQLException {return 0;};

    public int getUpdateCount() {return 0;};

    public String getColumnName(int index) throws SQLException {return null;};

    public InputStream getBinaryStream(int index)
    {
        return null;
    }

    public InputStream getCharacterStream(int index)
    {
        return null;
    }

    public void clearResults() throws SQLException {};

    public void processCancelResponse() throws SQLException {};

    public int fetchRow(ValueBuffer row, int statusWord) throws SQLException {return 0;};

    public int skipRows(ValueBuffer valueBuffer, int rowsToSkip) throws SQLException {return 0;};

    public void setDone(boolean b) throws SQLException {};

    public void setReader(PacketReader r) {return;};

    public void setStreaming(boolean cancelQuery) throws SQLException {return;};

    public void configure(BaseConnectionProperties connectionSettings) throws SQLException {};

    /**
     * Detaches the connection's sessionHelper result set and calls refill on it, unless it is also
     * the operationHelper, then points reader at the transport's read buffer. The refill runs
     * before the reader is swapped.
     */
    protected void resetReader() throws SQLException {
        HiveConnection c = session.connection.connectionSettings;
        HiveResultSet rs = c.sessionHelper;

        if (null != rs && rs != c.operationHelper)
        {
            c.sessionHelper = null;
            rs.refill();
        }

        reader = statement.connection.getReadBuffer();
    }

    protected String toSqlState(HiveConnection conn, String sqlMessage)
    {
        String errorMessage = sqlMessage.toUpperCase();
        int index;

        if(errorMessage.indexOf("PARSEEXCEPTION") != -1)
            return "42000";
        else if(errorMessage.indexOf("PARSE ERROR") != -1)
            return "42000";
        else if(errorMessage.indexOf("TABLE NOT FOUND") != -1 || errorMessage.indexOf("INVALIDTABLEEXCEPTION") != -1)
            return "42S02";
        else if((index = errorMessage
                .indexOf("CANNOT INSERT INTO TARGET TABLE BECAUSE COLUMN NUMBER/TYPES ARE DIFFERENT")) != -1)
        {
            if(errorMessage.indexOf("COLUMNS, BUT QUERY HAS", index + 1) != -1)
                return "21S01";
        }
        else if(errorMessage.indexOf("NUMBER OF COLUMNS PRODUCED BY THE SELECT CLAUSE DOES NOT MATCH") != -1)
            return "21S02";
        else if(errorMessage.indexOf("INVALID TABLE ALIAS OR COLUMN REFERENCE") != -1)
            return "42S22";
        else if(errorMessage.indexOf("INVALID INDEX") != -1)
            return "42S12";
        if(conn.isImpala)
        {
            if (errorMessage.indexOf("SYNTAX ERROR") != -1 || errorMessage.indexOf("COULD NOT MATCH INPUT") != -1
                    ||errorMessage.indexOf("NOT A VALID OBJECT NAME") != -1)
                return "42000";
            else if(errorMessage.indexOf("UNKNOWN TABLE") != -1 || errorMessage.indexOf("TABLE DOES NOT EXIST") != -1)
                return "42S02";
            else if(errorMessage.indexOf("COULDN'T RESOLVE COLUMN REFERENCE") != -1)
                return "42S22";
        }

        /* default for unclassified sql errors */
        return "HY000";
    }

    /**
     * Discards the rest of the current packet, dataLength + 4 - state bytes: with dataLength 100
     * and state 60, 44 bytes are skipped. currentOffset is first moved to the end of the buffered
     * data.
     */
    protected void readWithTimeout() throws SQLException
    {
        int timeout = 0;

        int completed = reader.connection.state;
        reader.currentOffset = reader.bytesInReadBuffer;
        int numberOfBytesToDiscard = reader.dataLength + 4 - completed;

        /*
         * If numberOfBytesToDiscard is zero we just read everything so don't try
         * to skip anymore;
         */
        if(numberOfBytesToDiscard > 0)
        {
            /*
             * Use the greater of one second and the current network timeout.
             */
            timeout = 1000;
            // A network timeout of 0 is raised to 1000 for the skip and set back to 0 in finally;
            // one of 5000 is kept as it is, with no set calls.
            int networkTimeout = statement.owner.connection.getNetworkTimeout();

            if(timeout < networkTimeout)
                timeout = networkTimeout;

            if(networkTimeout != timeout)
                statement.owner.connection.setNetworkTimeout(timeout);

            try
            {
                // A failed skip is swallowed and the method returns normally after the timeout is
                // restored.
                reader.skipBytes(numberOfBytesToDiscard);
                return;
            }
            catch(SQLException ex)
            {

            }
            finally
            {
                /* restore the original network timeout */
                if(networkTimeout != timeout)
                    statement.owner.connection.setNetworkTimeout(networkTimeout);
            }
        }
        return;
    }

    // Guards against an uninitialized reader.
    public String readText(int numberOfBytesToRead, int offset)
    {
      // Without a reader a fixed message is returned in place of the dump.
      if (reader == null) return "Reader is not initialized";
        return reader.debugDump(numberOfBytesToRead, offset);
    }
}
