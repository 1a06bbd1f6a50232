/*
 * Reads rows from a JDBC ResultSet held in resultSet into RowBuffer objects for a QueryResult,
 * converting each value to the driver's internal types. fetchResult walks the rows until maxRows
 * or the end. When the session has a cursor loader, it hands over each full block of rows and
 * starts a fresh buffer. convertValue maps values by the column's SQL type, widening numbers and
 * shifting dates and times by the default time zone offset.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.AsyncContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Level;

public class StatementRequest extends BaseRequest {
    /**
     * Both fields are public and set outside this class; fetchResult reads only resultSet, which
     * must be open and not yet past its rows.
     */
    public PreparedStatement preparedStatement = null;
    public ResultSet resultSet = null;

    private int paramCount;

    public StatementRequest(String query) {
        super(query);
    }

    @Override
    public QueryResult fetchResult(Session session, AbstractPhoenixAdapter adapter, QueryResult queryResult) {
        int rowCount = 0;
        int rowsQueued = 0;

        // The first buffer becomes the navigator at once, so the result has one even if no rows
        // arrive.
        RowBuffer currentBuffer = new RowBuffer(session, queryResult.metaData);

        queryResult.setNavigator(currentBuffer);
        AsyncContext cursorLoader = session.state.cursorLoader;
        if (cursorLoader != null) {
            // The loader is tagged with the transaction id and receives the metadata ahead of any
            // row blocks.
            cursorLoader.setSequence(session.getTransactionId());

            cursorLoader.addObject(queryResult.metaData);
        }

        int nCol = queryResult.metaData.getColumnCount();

        ResultSet resultSet = this.resultSet;
        // The data source's driver may not apply the statement's maxRows, so reading stops there.
        int maxRows = session.state.maxRows;

        try {
            // A maxRows of 0 means no limit. The limit is tested before next(), so no row past it
            // is consumed. session.state.rowCount is not reset here, so any count already held in
            // the session carries into the test.
            while ((maxRows == 0 || session.state.rowCount < maxRows) && resultSet.next()) {
                ArrayList<Object> row = new ArrayList<>();

                for (int i = 1; i <= nCol; i++) {// jdbc fenceposts
                    // JDBC columns are 1-based while columnTypes is 0-based, hence i - 1.
                    row.add(convertValue(resultSet.getObject(i), queryResult.metaData.columnTypes[i - 1]));
                }

                currentBuffer.addRow(row.toArray());
                session.state.rowCount++;
                rowCount += 1;

                // hand a full block over to the cursor loader and start a new buffer
                if (cursorLoader != null && (rowCount == cursorLoader.getBlockSize())) {
                    // Example: with a block size of 100, rows 1 to 100 go out as one block,
                    // rowsQueued becomes 100 and counting restarts at 0 in a new buffer.
                    rowsQueued += rowCount;
                    currentBuffer.reset();

                    cursorLoader.addObject(currentBuffer);
                    currentBuffer = new RowBuffer(session, queryResult.metaData);
                    rowCount = 0;
                    // Cancellation is checked only after a handover, so the loop stops at a block
                    // boundary with an empty current buffer.
                    if (cursorLoader.isCanceled()) {
                        if (session.logger.isLoggable(Level.FINE)) {
                            session.logBuilder.startLogMessage("worker canceled").addLogPair("rowsQueued", rowsQueued);
                            session.logBuilder.log(Level.FINE, "StatementNativeDMQL.getResult");
                        }
                        break;
                    }
                }
            }
        }
        catch (SQLException ex) {
            // The SQL error is rethrown through ExceptionFactory with its message, SQL state and
            // error code; since fetchResult declares no checked exceptions, the result is
            // unchecked.
            throw ExceptionFactory.createException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode());
        }

        // The last buffer, possibly partial or empty, becomes the navigator; without a cursor
        // loader it holds every row read.
        currentBuffer.reset();
        queryResult.navigator = currentBuffer;
        return queryResult;
    }

    public static Object convertValue(Object value, ColumnType ct) {
        Object newValue = null;
        // Null stays null whatever the column type.
        if (value == null) {
            return null;
        }
        switch (ct.getSqlType()) {
        case Types.BIT:
            // A BIT value that is neither Boolean nor Byte leaves newValue null, so it comes back
            // as null.
            if (value instanceof Boolean) {
                newValue = ((Boolean)value) ? ByteArrayValue.TRUE : ByteArrayValue.FALSE;
            }
            else if (value instanceof Byte) {
                newValue = new ByteArrayValue(new byte[] {(Byte)value}, 1L);
            }
            break;
        case Types.VARBINARY:
        case Types.BINARY:
            // Binary columns must yield byte[]; any other class throws ClassCastException.
            byte[] ba = (byte[])value;
            ByteArrayValue baValue = new ByteArrayValue(ba, false);
            newValue = baValue;
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Integral values are widened to BigDecimal; BigDecimal and other classes pass through
            // unchanged.
            if (value instanceof Long) {
                newValue = new BigDecimal((Long)value);
            }
            else if (value instanceof Integer) {
                newValue = new BigDecimal((Integer)value);
            }
            else {
                newValue = value;
            }
            break;
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            // Long, Integer and Float become Double; Double and other classes pass through.
            if (value instanceof Long) {
                newValue = ((Long)value).doubleValue();
            }
            else if (value instanceof Integer) {
                newValue = ((Integer)value).doubleValue();
            }
            else if (value instanceof Float) {
                newValue = ((Float)value).doubleValue();
            }
            else {
                newValue = value;
            }
            break;
        case Types.DATE:
            java.sql.Date dtSql = (java.sql.Date)value;
            // Example: a getTime of 1000000000 ms in a zone with an offset of 3600000 ms gives
            // 1003600000 ms, stored as 1003600 seconds.
            long millisEpochLocal = dtSql.getTime();
            TimeZone defaultTimeZone = TimeZone.getDefault();
            int offset = defaultTimeZone.getOffset(millisEpochLocal);
            millisEpochLocal += offset;
            newValue = new DateTimeValue(millisEpochLocal / 1000);
            break;
        case Types.TIME:
            java.sql.Time tmSql = (java.sql.Time)value;
            long millisTimeLocal = tmSql.getTime();
            int totalMillisToday = (int)(millisTimeLocal + TimeZone.getDefault().getOffset(millisTimeLocal));
            // The integer division drops sub-second millis, so nanos is always 0.
            newValue = new SecondsAndNanos(totalMillisToday / 1000, 0);
            break;
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            Timestamp tsSql = (Timestamp)value;
            int nanos = tsSql.getNanos();
            long lTsSqlEpochMillis = tsSql.getTime();
            // Drop the millisecond part, which the nanos already carry
            long epochMillisGmt = lTsSqlEpochMillis - nanos / 1000000;
            defaultTimeZone = TimeZone.getDefault();
            offset = defaultTimeZone.getOffset(epochMillisGmt);
            // Example: getTime 1500 and nanos 500000000 give 1000 ms, so 1 second plus 500000000
            // nanos, with the zone offset passed in seconds.
            newValue = new DateTimeValue(epochMillisGmt / 1000, nanos, offset / 1000);
            break;
        default:
            // Other SQL types keep the driver's value as is.
            newValue = value;
        }

        return newValue;
    }

    public int getParamCount() {
        return paramCount;
    }

    public void setParamCount(int paramCount) {
        this.paramCount = paramCount;
    }
}
