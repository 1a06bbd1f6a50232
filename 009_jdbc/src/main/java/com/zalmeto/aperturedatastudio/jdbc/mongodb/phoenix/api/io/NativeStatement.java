/*
 * Reads a JDBC ResultSet into the driver's row navigators and converts each column value into the
 * driver's own value types along the way. readResult consumes the public resultSet field, which
 * must be set beforehand. When the session has an async fetch queue, readResult hands rows over in
 * fixed-size blocks, and the last block stays on the returned QueryResult. convertValue is the
 * static per-value mapping it applies, chosen by the column's JDBC type code.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.NavigatorList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.AsyncResultQueue;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Level;

public class NativeStatement extends AbstractQuery {
    private int paramCount;

    public PreparedStatement preparedStatement = null;

    /**
     * Read directly by readResult; whoever executes the statement must assign it before that call.
     */
    public ResultSet resultSet = null;

    public NativeStatement(String paramString) {
        super(paramString);
    }

    @Override
    public QueryResult readResult(SqlSession paramSqlSession, AbstractDataAdapter paramAbstractDataAdapter, QueryResult paramQueryResult) {
        int rowsQueued = 0;

        // First block; it is replaced by a fresh list after each block is handed to the async
        // queue.
        NavigatorList navigatorList = new NavigatorList(paramSqlSession, paramQueryResult.descriptor);

        paramQueryResult.attachNavigator(navigatorList);

        int blockRows = 0;

        AsyncResultQueue asyncResultQueue = paramSqlSession.state.asyncFetch;

        // The descriptor is queued ahead of any row block, and the start offset comes from the
        // session's statement sequence.
        if (asyncResultQueue != null) {
            asyncResultQueue.setStartOffset(paramSqlSession.getStatementSequence());

            asyncResultQueue.enqueue(paramQueryResult.descriptor);
        }

        int j = paramQueryResult.descriptor.getColumnCount();

        ResultSet resultSet = this.resultSet;

        try {
            while (resultSet.next()) {
                ArrayList arrayList = new ArrayList<>();

                // JDBC columns are 1-based while descriptor.types is 0-based, hence column - 1.
                for (int column = 1; column <= j; column++) {
                    Object object = resultSet.getObject(column);
                    object = convertValue(object, paramQueryResult.descriptor.types[column - 1]);
                    arrayList.add(object);
                }
                navigatorList.addRow(arrayList.toArray());

                paramSqlSession.state.rowCount++;
                blockRows++;

                if (asyncResultQueue != null) {
                    // Hand a full block over to the async queue and start a new one
                    if (blockRows == asyncResultQueue.getBlockSize()) {
                        // With a block size of 100 and 250 rows, rows 1-100 and 101-200 are queued
                        // and rows 201-250 stay in the list returned at the end; with exactly 200
                        // rows, or after a cancel, that list is empty.
                        rowsQueued += blockRows;

                        navigatorList.reset();

                        asyncResultQueue.enqueue(navigatorList);

                        navigatorList = new NavigatorList(paramSqlSession, paramQueryResult.descriptor);

                        blockRows = 0;

                        // Checked only right after a handoff, so a drain that starts mid-block
                        // still lets that block fill and be queued before the loop stops.
                        if (asyncResultQueue.isDraining()) {
                            if (paramSqlSession.logger.isLoggable(Level.FINE)) {
                                paramSqlSession.logBuilder.startLogMessage("worker canceled")
                                        .addLogPair("rowsQueued", Integer.valueOf(rowsQueued));

                                paramSqlSession.logBuilder.log(Level.FINE, "StatementNativeDMQL.getResult");
                            }

                            break;
                        }
                    }
                }
            }
        } catch (SQLException sqlException) {
            // Driver errors are rewrapped with their message, SQL state and vendor code, and the
            // rows read so far are not returned.
            throw ErrorFactory.createException(sqlException.getMessage(), sqlException.getSQLState(), sqlException.getErrorCode());
        }
        navigatorList.reset();

        // Once any block has been handed off, this is the last, possibly empty, block rather than
        // the list attached at the start.
        paramQueryResult.navigator = navigatorList;

        return paramQueryResult;
    }

    /**
     * Maps a raw JDBC value to the driver's representation by the column's java.sql.Types code;
     * null stays null, and unlisted codes pass the value through unchanged.
     */
    public static Object convertValue(Object paramObject, SqlTypes paramSqlTypes) {
        Object object = null;

        if (paramObject == null) {
            object = null;
        } else {
            switch (paramSqlTypes.getJdbcType()) {
                // BINARY and VARBINARY: the value must be a byte[] or the cast throws
                // ClassCastException.
                case -2:
                case -3:
                    byte[] arrayOfByte = (byte[])paramObject;

                    object = new BinaryValue(arrayOfByte, false);
                    break;

                // BIT: a Boolean maps to the shared BIT_TRUE or BIT_FALSE constant, a Byte to a
                // one-byte BinaryValue, and any other class leaves the result null.
                case -7:
                    if (paramObject instanceof Boolean) {
                        boolean bool = ((Boolean)paramObject).booleanValue();

                        if (bool) {
                            object = BinaryValue.BIT_TRUE;
                        } else {
                            object = BinaryValue.BIT_FALSE;
                        }
                    } else if (paramObject instanceof Byte) {
                        BinaryValue binaryValue = new BinaryValue(
                                new byte[] { ((Byte)paramObject).byteValue()
                                }, 1L);
                        object = binaryValue;
                    }
                    break;

                // NUMERIC and DECIMAL: integral boxes become BigDecimal, e.g. Integer 42 becomes
                // BigDecimal 42; any other object, an existing BigDecimal included, passes
                // through.
                case 2:
                case 3:
                    if (paramObject instanceof Long) {
                        Long longObject = (Long)paramObject;
                        BigDecimal decimal = new BigDecimal(longObject.longValue());

                        object = decimal;
                    } else if (paramObject instanceof Integer) {
                        Integer integer = (Integer)paramObject;
                        BigDecimal decimal = new BigDecimal(integer.intValue());

                        object = decimal;
                    } else {
                        object = paramObject;
                    }
                    break;

                // FLOAT, REAL and DOUBLE: Long, Integer and Float widen to Double; other objects
                // pass through.
                case 6:
                case 7:
                case 8:
                    if (paramObject instanceof Long) {
                        Long longObject = (Long)paramObject;
                        double doubleValue = longObject.longValue();

                        object = Double.valueOf(doubleValue);
                    } else if (paramObject instanceof Integer) {
                        Integer integer = (Integer)paramObject;
                        double doubleValue = integer.intValue();

                        object = Double.valueOf(doubleValue);
                    } else if (paramObject instanceof Float) {
                        Float floatObject = (Float)paramObject;
                        double doubleValue = floatObject.floatValue();

                        object = Double.valueOf(doubleValue);
                    } else {
                        object = paramObject;
                    }
                    break;

                // DATE: adds the default zone's offset at that instant and truncates to seconds,
                // e.g. 0 ms in a UTC+2 zone gives (0 + 7,200,000) / 1000 = 7200.
                case 91:
                    Date date = (Date)paramObject;
                    long dateMillis = date.getTime();
                    int dateOffset = TimeZone.getDefault().getOffset(dateMillis);

                    object = new TimestampValue((dateMillis + dateOffset) / 1000L);
                    break;

                // TIME: the same shift as DATE, kept in an int and passed as seconds with a zero
                // second argument.
                case 92:
                    Time time = (Time)paramObject;
                    long timeMillisUtc = time.getTime();
                    int timeMillis = (int)(timeMillisUtc + TimeZone.getDefault().getOffset(timeMillisUtc));

                    object = new TimeValue(timeMillis / 1000, 0);
                    break;

                // TIMESTAMP and TIMESTAMP_WITH_TIMEZONE: getTime already includes the fractional
                // millis, so they are subtracted and passed as nanos instead. E.g. 1,500 ms with
                // 500,000,000 nanos gives wholeMillis 1000, or 1 second. The zone offset goes in
                // as its own seconds argument rather than being added as it is for DATE.
                case 93:
                case 2014:
                    Timestamp timestamp = (Timestamp)paramObject;
                    int nanos = timestamp.getNanos();
                    long timestampMillis = timestamp.getTime();
                    long wholeMillis = timestampMillis - nanos / 1000000;
                    TimestampValue timestampValue = null;

                    // The offset is looked up at that instant, so daylight-saving shifts follow
                    // the value's own date.
                    int timestampOffset = TimeZone.getDefault().getOffset(wholeMillis);

                    timestampValue = new TimestampValue(wholeMillis / 1000L, nanos, timestampOffset / 1000);

                    object = timestampValue;
                    break;

                default:
                    object = paramObject;
                    break;
            }

        }
        return object;
    }

    public int getParamCount() {
        return this.paramCount;
    }

    public void setParamCount(int paramInt) {
        this.paramCount = paramInt;
    }
}
