package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BulkOperation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.SourceReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.map.MapKeys;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.TimestampValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.UtilDebug;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Performs BULK statement processing.
 */
public class BulkLoader extends BulkOperation
{
    static String footprint = "$Revision$";

    // Statement object to use to communicate with the server
    private final ClientConnection statement;

    private long resultHandle;
    private ResultCallback resultSet;
    private ColumnReader[] columnReaders;
    private boolean hasMoreRows;
    private int batchSize;
    private String jobId;
    // Source row number of each row added to the current batch, in send order.
    private final List<Long> batchRows = new ArrayList<Long>();

    /**
     * Create a BulkLoader
     *
     * @param statement JDBC statement
     */
    BulkLoader(ClientConnection statement)
    {
        super(statement.context);
        this.statement = statement;
    }

    @Override
    protected long executeBulk() throws SQLException
    {
        tableName = context.getTableName();
        rowsLoaded = 0L;
        rowsRead = 0L;

        boolean complete = false;

        // startJob runs outside the try, so a failure while starting skips both the end request
        // and closeJob.
        startJob();
        try
        {
            createColumnReaders();

            // This primes the first row, because readBatch's do-while assumes the source is
            // already on a row.
            hasMoreRows = source.read();

            while (hasMoreRows)
            {
                int fetchSize = batchSize;

                // If we have less rows to load than the batch size, limit the fetchSize
                if (maxRows > 0L)
                {
                    // The cap counts only accepted rows, so rejected rows do not use up maxRows.
                    // With maxRows 1000, batch 400 and 800 loaded, the next fetch is 200.
                    fetchSize = Math.min(fetchSize, (int)(maxRows - rowsLoaded));
                }

                long rows = sendBatch(fetchSize);
                rowsLoaded += rows;

                // Check the error tolerance.
                if ((errorTolerance != -1) && (errorCount > errorTolerance))
                {

                    // Error tolerance exceeded. Log an error and throw exception.
                    logError("Error tolerance limit exceeded.\n", null);
                    throw statement.exceptions.create(6175, "HY000");
                }

                // The load stops at maxRows only while the source still has rows. Error 6173 is
                // recorded on the status, but the job still ends normally below.
                if (hasMoreRows && maxRows > 0L && rowsLoaded >= this.maxRows)
                {
                    // Do not read more rows than the maximum
                    SQLException ex = context.getExceptions().fromCode(6173);
                    logException(ex);
                    status.setError(ex);
                    System.out.println(status.getError().getMessage());
                    System.err.println(status.getError().getMessage());
                    // close the job
                    break;
                }
            }

            // Rows rejected at end of job were counted as loaded by sendBatch, so they are taken
            // back off here.
            long rowsIgnored = processResults(false);
            rowsLoaded -= rowsIgnored;
            complete = true;

        }
        finally
        {
            // Reaching here with complete false means an exception is in flight. The end request
            // then carries the terminate status before the close.
            if (!complete)
            {
                // Processing ended abnormally: terminate the job.
                try
                {
                    processResults(true);
                }
                catch (SQLException e)
                {
                    logException(e);
                }
            }
            closeJob();
        }

        return rowsLoaded;
    }

    /**
     * Read a batch of rows
     *
     * @param batchSize The number of rows to read (unless the source runs out first)
     *
     * @return A query result containing the batch read from the source
     */
    private QueryResult readBatch(int batchSize) throws SQLException
    {
        QueryResult qr = QueryResult.newBatch(resultSet.columnTypes, resultHandle);
        batchRows.clear();
        int rows = 0;
        int columns = resultSet.getColumnCount();

        // Runs at least once. Only good rows count toward batchSize, so a batch can consume more
        // source rows than batchSize and may even be empty.
        do
        {
            // This is counted before the row is parsed, so rowsRead plus rowOffset is the 1-based
            // number of the current row.
            rowsRead += 1L;

            try
            {
                Object[] values = new Object[columns];

                for (int col = 0; col < columns; col++)
                {
                    // Each reader writes only its own target slot. A throw here drops the whole
                    // row.
                    columnReaders[col].readColumn(values);
                }

                qr.addRow(values);
                batchRows.add(Long.valueOf(rowsRead));
                rows += 1;
            }
            catch (SQLException e)
            {
                long wrongRow = rowsRead + rowOffset;
                errorRows.add(new Long(wrongRow));
                logException(e);
                errorCount++;
                long tolerated = this.errorTolerance;

                // A tolerance of -1 means unlimited.
                if ((tolerated != -1) && (errorCount > tolerated))
                {
                    logError("Error tolerance limit exceeded.\n", null);
                    throw statement.exceptions.create(6175, "HY000");
                }
            }

            // This advances to the next row even after a failed row, so a bad row is skipped
            // rather than retried.
            hasMoreRows = source.read();
        }
        while (hasMoreRows && rows < batchSize);

        return qr;
    }

    /**
     * Process the result from a bulk load operation
     *
     * @param terminate If set, the job is ended with status 2, otherwise with status 1
     *
     * @return Number of rows in error
     */
    private long processResults(boolean terminate) throws SQLException
    {
        QueryResult qr = null;

        try
        {
            // Status 2 aborts the job and status 1 ends it normally.
            int endStatus = terminate ? 2 : 1;

            qr = statement.session.execute(QueryResult.newEndRequest(resultHandle, endStatus));

            statement.checkStatus(status);

        }
        catch (SqlException e)
        {
            throw statement.translate(e);
        }

        if (qr.isError())
        {
            // Create an Error Exception and throw it.
            SQLException ex = statement.createError(qr);
            throw ex;
        }

        long rows = 0L;
        ParameterBatch values = qr.getRows();
        boolean hasNext = values.next();

        while (hasNext)
        {
            rows++;

            // Each result row holds: batch start, line within batch, error code, message, SQL
            // state.
            Object[] row = values.getCurrent();
            int batchLine = ((Integer)row[0]).intValue();
            int line = ((Integer)row[1]).intValue();
            int errorCode = ((Integer)row[2]).intValue();
            String msg = (String)row[3];
            String sqlState = (String)row[4];

            if (errorLog != null)
            {
                try
                {
                    errorLog.write("Row number=" + (batchLine + line + 1) + "\r\n");
                    errorLog.write("Error code=" + errorCode + "\r\n");
                    errorLog.write("SQL state=" + sqlState + "\r\n");
                    errorLog.write("Message=" + msg + "\r\n");

                }
                catch (IOException ioe)
                {
                    throw context.getExceptions().fromIOException(ioe);
                }
            }

            errorRows.add(new Long(batchLine + line + rowOffset));

            hasNext = values.next();
        }

        // This is the count of rows the server rejected at end of job; the caller subtracts it
        // from rowsLoaded.
        return rows;
    }

    /**
     * Send CLOSE command to the server. Does not send this command if the result handle is zero.
     */
    private void closeJob() throws SQLException
    {
        if (resultHandle != 0L)
        {
            try
            {
                statement.session.execute(QueryResult.newCloseRequest(resultHandle));

                statement.checkStatus(status);

            }
            catch (SqlException e)
            {
                throw statement.translate(e);
            }
            finally
            {
                // The handle is cleared even if the close fails, so a second call never resends
                // CLOSE.
                resultHandle = 0L;
            }
        }
    }

    /**
     * Send the rows in the current batch to the server.
     *
     * @return Number of rows in the batch that were accepted without error
     */
    private long sendBatch(int batchSize) throws SQLException
    {
        QueryResult qrToSend = readBatch(batchSize);
        long batch = qrToSend.getRows().getSize();
        QueryResult qr = null;
        long errors = 0L;

        try
        {
            qr = statement.session.execute(qrToSend);

            statement.checkStatus(status);

        }
        catch (SqlException e)
        {
            throw statement.translate(e);
        }

        if (qr.isError())
        {
            // Create an Error Exception and throw it.
            SQLException ex = statement.createError(qr);
            throw ex;
        }

        ParameterBatch values = qr.getRows();
        boolean hasNext = values.next();

        while (hasNext)
        {
            errors++;
            errorCount++;

            Object[] row = values.getCurrent();
            int line = ((Integer)row[0]).intValue();
            int errorCode = ((Integer)row[1]).intValue();
            String msg = (String)row[2];
            String sqlState = (String)row[3];
            long sourceRow = batchRows.get(line).longValue() - 1L;

            if (errorLog != null)
            {
                try
                {
                    // With 400 rows read before this batch and line 2, this logs Row number=403.
                    errorLog.write("Row number=" + (sourceRow + 1L) + "\r\n");
                    errorLog.write("Error code=" + errorCode + "\r\n");
                    errorLog.write("SQL state=" + sqlState + "\r\n");
                    errorLog.write("Message=" + msg + "\r\n");

                }
                catch (IOException ioe)
                {
                    throw context.getExceptions().fromIOException(ioe);
                }
            }

            errorRows.add(new Long(sourceRow + rowOffset));

            hasNext = values.next();
        }

        // For example, a batch of 400 with 3 rejected rows returns 397.
        return batch - errors;
    }

    /**
     * Send BULK command to the server. Initialise the resultHandle, the resultSet and read the job information (jobid
     * and batch size).
     */
    private void startJob() throws SQLException
    {
        QueryResult qrName = new QueryResult(22);
        StringBuilder sb = new StringBuilder();

        sb.append("BULK ");

        // The command text is "BULK <mode> <table> <timeout> <options>", with the mode defaulting
        // to INSERT.
        if (operationMode == null)
        {
            // operationMode is null if no operation was given
            sb.append("INSERT");
        }
        else
        {
            sb.append(operationMode);
        }

        sb.append(' ');
        sb.append(tableName);
        sb.append(' ');
        sb.append(timeout);
        sb.append(' ');
        sb.append(bulkOptions);

        qrName.setCommand(sb.toString());

        QueryResult qr = null;

        try
        {
            qr = statement.session.execute(qrName);

            statement.checkStatus(status);

            // A response of type 2 is an error. The SQLException built here is not a SqlException,
            // so it passes the catch unchanged.
            if (qr.getType() == 2)
            {
                // Create an Error Exception and throw it.
                SQLException ex = statement.createError(qr);
                throw ex;
            }
        }
        catch (SqlException e)
        {
            throw statement.translate(e);
        }

        // A nonzero handle from here on marks the job as open, which closeJob relies on.
        resultHandle = qr.getResultHandle();
        resultSet = qr.metaData;

        // Read job Id and batch size from the query result.
        readJobInfo(qr);

        // The job id is written once, ahead of any row errors, so the log ties them to this job.
        if (jobId != null && errorLog != null)
        {
            try
            {
                errorLog.write("Job Identifier=" + jobId + "\r\n");
            }
            catch (IOException ioe)
            {
                throw context.getExceptions().fromIOException(ioe);
            }
        }
    }

    /**
     * Reads the job ID and batch size from the server's response.
     *
     * @param qr query result
     */
    private void readJobInfo(QueryResult qr) throws SQLException
    {
        ParameterBatch values = qr.getRows();

        boolean hasNext = values.next();

        // With no job row, jobId stays null and batchSize keeps its previous value.
        if (hasNext)
        {
            Object[] row = values.getCurrent();
            jobId = (String)row[0];
            int serverBatchSize = ((Integer)row[1]).intValue();

            // The smaller batch size wins. Client 500 with server 1000 gives 500; client 0 or 2000
            // gives 1000.
            if (clientBatchSize > 0L && clientBatchSize < serverBatchSize)
            {
                batchSize = clientBatchSize;
            }
            else
            { // client parameter batch size is not defined or larger than the server's batch size
                batchSize = serverBatchSize;
            }
        }
    }

    /**
     * Create columnReaders list. For each column create a parser object according to the target type.
     */
    private void createColumnReaders() throws SQLException
    {
        int columns = resultSet.getColumnCount();
        columnReaders = new ColumnReader[columns];

        // Columns map by position: source column col feeds target slot col.
        for (int col = 0; col < columns; col++)
        {
            switch (resultSet.columnTypes[col].typeCode)
            {
                case java.sql.Types.TINYINT:
                case java.sql.Types.INTEGER:
                case java.sql.Types.SMALLINT:
                    columnReaders[col] = new IntColumnReader(source, col, col);
                    break;
                case java.sql.Types.LONGVARBINARY:
                case 60:
                case 61:
                    columnReaders[col] = new BytesColumnReader(source, col, col);
                    break;
                case java.sql.Types.LONGVARCHAR:
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                case 100:
                    columnReaders[col] = new StringColumnReader(source, col, col);
                    break;
                case java.sql.Types.NUMERIC:
                case java.sql.Types.DECIMAL:
                    columnReaders[col] = new DecimalColumnReader(source, col, col);
                    break;
                case java.sql.Types.FLOAT:
                case java.sql.Types.REAL:
                case java.sql.Types.DOUBLE:
                    columnReaders[col] = new DoubleColumnReader(source, col, col);
                    break;
                case java.sql.Types.BOOLEAN:
                    columnReaders[col] = new BooleanColumnReader(source, col, col);
                    break;
                case 25:
                    columnReaders[col] = new LongColumnReader(source, col, col);
                    break;
                case java.sql.Types.DATE:
                    columnReaders[col] = new DateColumnReader(source, col, col);
                    break;
                case java.sql.Types.TIME:
                    columnReaders[col] = new TimeColumnReader(source, col, col);
                    break;
                case java.sql.Types.TIMESTAMP:
                    columnReaders[col] = new TimestampColumnReader(source, col, col);
                    break;
                default:
                    // Any other type code leaves this slot without a reader.
                    UtilDebug.assertTrue("Unexpected target data type", false);
                    break;
            }
        }
    }

    /**
     * Base class for column parsers. Sets fields common to all column parsers. Defines readColumn method.
     */
    private abstract class ColumnReader
    {
        final int targetIndex;
        final int sourceIndex;
        final SourceReader row;

        ColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            this.row = row;
            this.targetIndex = targetIndex;
            this.sourceIndex = sourceIndex;
        }

        /**
         * Read a column and assign it to the corresponding element of a Java array.
         *
         * @param values
         *            Java array representing a row.
         */
        abstract void readColumn( Object[] values) throws SQLException;
    }

    /**
     * Parser for columns of type String
     */
    private class StringColumnReader extends ColumnReader
    {
        StringColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn( Object[] values) throws SQLException
        {
            // Nulls are checked before any typed getter, so getters never see a null column.
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                String strValue = row.getString(this.sourceIndex);
                values[targetIndex] = MapKeys.getString(strValue);
            }
        }
    }

    /**
     * Parser for columns of type Binary
     */
    private class BytesColumnReader extends ColumnReader
    {
        BytesColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn( Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                byte[] bytes = row.getBytes(this.sourceIndex);
                values[targetIndex] = new ByteArrayValue(bytes, true);
            }
        }
    }

    /**
     * Parser for columns of type Integer (Int, tinyint, smallint)
     */
    private class IntColumnReader extends ColumnReader
    {
        IntColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn(Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                int intValue = row.getInt(this.sourceIndex);

                values[targetIndex] = ValueConverter.fromInt(intValue);
            }
        }
    }

    /**
     * Parser for columns read as long integers
     */
    private class LongColumnReader extends ColumnReader
    {
        LongColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn(Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                long longValue = row.getLong(this.sourceIndex);

                values[targetIndex] = ValueConverter.fromLong(longValue);
            }
        }
    }

    /**
     * Parser for columns of type Decimal (including Numeric).
     */
    private class DecimalColumnReader extends ColumnReader
    {
        DecimalColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn( Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                BigDecimal bigDecimalValue = row.getBigDecimal(this.sourceIndex);
                values[targetIndex] = MapKeys.fromDecimal(bigDecimalValue);
            }
        }
    }

    /**
     * Parser for columns of type Double (including float and real).
     */
    private class DoubleColumnReader extends ColumnReader
    {
        DoubleColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn( Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                double doubleValue = row.getDouble(this.sourceIndex);
                // Raw bits keep -0.0 apart from 0.0; all NaNs map to the one canonical NaN bit
                // pattern.
                values[targetIndex] = MapKeys.fromDoubleBits(Double.doubleToLongBits(doubleValue));
            }
        }
    }

    /**
     * Parser for columns of type Boolean.
     */
    private class BooleanColumnReader extends ColumnReader
    {
        BooleanColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn( Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                boolean boolValue = row.getBoolean(this.sourceIndex);
                values[targetIndex] = MapKeys.fromBoolean(boolValue);
            }
        }
    }

    /**
     * Parser for columns of type Date. Creates a TimestampValue from the date shifted by the offset of the
     * statement calendar's time zone.
     */
    private class DateColumnReader extends ColumnReader
    {
        DateColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn( Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                DateTimeValue sdtv = row.getDateTime(this.sourceIndex);
                TimeZone servertz = statement.getCalendar().getTimeZone();

                // Add the time zone offset at this instant to the millis from epoch.
                long millis = servertz.getOffset(sdtv.getMillis()) + sdtv.getMillis();

                // Integer division truncates toward zero, so any sub-second part is dropped, also
                // for dates before 1970.
                values[targetIndex] = new TimestampValue(millis / 1000L);
            }
        }
    }

    /**
     * Parser for columns of type Time. Creates a SecondsAndNanos object.
     */
    private class TimeColumnReader extends ColumnReader
    {
        TimeColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn( Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                DateTimeValue sdtv = row.getDateTime(this.sourceIndex);
                Calendar cal = statement.getCalendar();
                cal.setTimeInMillis(sdtv.getMillis());

                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);

                // Keep only the time of day on January 1, 1970 and read off the millis.
                cal.clear();
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, second);
                long millis = cal.getTimeInMillis();
                // Nanos come from the source value rather than the calendar, so the fraction
                // survives the whole-second round trip.
                int nanos = sdtv.getNanos();

                // Read the time of day back from the millis.
                cal.setTimeInMillis(millis);
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
                second = cal.get(Calendar.SECOND);
                int seconds = hour * 3600 + minute * 60 + second;

                values[targetIndex] = new SecondsAndNanos(seconds, nanos, 0);
            }
        }
    }

    /**
     * Parser for columns of type Timestamp. Creates a TimestampValue object.
     */
    private class TimestampColumnReader extends ColumnReader
    {
        TimestampColumnReader(SourceReader row, int targetIndex, int sourceIndex)
        {
            super(row, targetIndex, sourceIndex);
        }

        @Override
        void readColumn( Object[] values) throws SQLException
        {
            if (row.isNull(this.sourceIndex))
            {
                values[targetIndex] = null;
            }
            else
            {
                DateTimeValue sdtv = row.getDateTime(this.sourceIndex);

                // Offset of the statement calendar's time zone, in seconds.
                TimeZone tz = statement.getCalendar().getTimeZone();
                // The offset is in seconds at that instant; for example, a zone at UTC-5 gives
                // -18000.
                int offset = tz.getOffset(sdtv.getMillis()) / 1000;
                // Whole seconds are sent with the nanos of the source value.
                values[targetIndex] = new TimestampValue(Math.floorDiv(sdtv.getMillis(), 1000L), sdtv.getNanos(), offset);
            }
        }
    }
}
