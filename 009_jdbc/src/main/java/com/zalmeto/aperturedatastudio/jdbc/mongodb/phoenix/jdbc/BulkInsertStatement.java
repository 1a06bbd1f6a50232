package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BulkLoadBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.RowSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValueMapper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilDebug;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

/**
 * Executes bulk inserts to the Phoenix Server.
 */
public class BulkInsertStatement extends BulkLoadBase {
    static String footprint = "$Revision$";

    /* The owning connection. */
    private final BasePhoenixConnection connection;

    /* The result handle. Must be reset to zero once it is no longer valid. */
    private long resultHandle;

    /* Meta data for the bulk insert. */
    private ResultDescriptor metaData;

    /* Column readers. */
    private ColumnReader[] columnReaders;

    /* Reader state flag indicating whether more rows to read. */
    private boolean hasMoreRows;

    /* Size of data batches on the server. */
    private int batchSize;

    /* Job identifier on the server. */
    private String jobIdentifier;

    /**
     * Constructor.
     *
     * @param connection The owning connection.
     */
    BulkInsertStatement(BasePhoenixConnection connection) {
        super(connection.baseConnection);
        this.connection = connection;
    }

    /**
     * Executes a Bulk Insert. The Bulk Insert result handle is closed before
     * returning.
     *
     * @return The number of rows inserted
     * @throws SQLException If the operation is aborted.
     */
    @Override
    protected long executeBulkInsert() throws SQLException {
        /* Get the session and reset the counters. */
        sessionId = baseConnection.getSessionId();
        // The counters are reset on every call, so the same statement can run another bulk insert.
        rowsInserted = 0;
        currentRow = 0;
        boolean infoCollected = false;

        /* Open the bulk job. */
        openBulkJob();
        try {
            /* Create the column readers. */
            initColumnReaders();

            /* Read the first row. */
            hasMoreRows = rowSource.read();

            /* Process each batch until we have no more rows to read. */
            while (hasMoreRows) {
                /* Limit the batch to the rows remaining under the maximum. */
                int bSize = batchSize;
                // maxRows of zero or less means there is no row limit. For example, maxRows 2500,
                // rowsInserted 2000 and batchSize 1000 give a batch of 500.
                if (maxRows > 0L) {
                    bSize = Math.min(bSize, (int) (maxRows - rowsInserted));
                }

                /* Create and send the next batch. Add the number of successfully
                 * inserted rows to the running total. */
                long iRows = sendBatch(bSize);
                rowsInserted += iRows;

                /* If we have exceeded the error tolerance then we should
                 * abort. */
                if (errorTolerance != -1L && errorCount > errorTolerance) {
                    /* Write a message to an error message file. */
                    writeMessage("Error tolerance limit exceeded.\n",
                                               null);
                    throw connection.exceptions.newException(6175, "HY000");
                }

                /* See if there are more rows and we have reached the maximum
                 * number of rows to insert. */
                if (hasMoreRows && maxRows > 0L && rowsInserted >= maxRows) {
                    SQLException sx = baseConnection
                                                      .getExceptions().createException(6173);
                    writeError(sx);

                    /* Record the exception caused by the max-rows setting. */
                    status.setException(sx);
                    System.out.println(status.getException().getMessage());
                    System.err.println(status.getException().getMessage());
                    break;
                }
            }

            /* Process the error rows. The normal case is that there will be no
             * error rows so we are done. */
            long eRows = collectErrors(false);
            // Set only after the commit step returns, so the finally block sends an abort only
            // when the job was not committed. If collectErrors(false) itself throws, this stays
            // false and an abort is still attempted.
            infoCollected = true;

            /* Subtract the number of error rows from the total returned. */
            rowsInserted -= eRows;
        } finally {
            /* If an exception caused us to abort early, abort the job on the
             * server. */
            if (!infoCollected) {
                // The end request releases the server-side handle, so it is sent at most once per
                // job, either as this abort or as the commit above.
                try {
                    collectErrors(true);
                } catch (SQLException abortError) {
                    // The exception that ended the job early is the one propagated.
                }
            }

            /* Close the result handle if we got one. */
            closeResultHandle();
        }
        return rowsInserted;
    }

    /**
     * Creates a batch of data from the input.
     *
     * @param bSize Target number of rows in the batch.
     * @return Batch of rows as a QueryResult.
     * @throws SQLException If an I/O error occurs.
     */
    private QueryResult fetchBatch(int bSize) throws SQLException {
        /* Create the result object which will hold the batch. */
        QueryResult result = QueryResult.createBatch(metaData.types,
                                                                    resultHandle);
        int nColumns = metaData.getColumnCount();
        int curSize = 0;

        /* Loop until we have a full batch or there are no more rows. */
        do {
            /* Increment the row number to match the one just read. */
            currentRow++;

            /* A row whose values cannot be read is recorded as an error and
             * left out of the batch. */
            try {
                /* Loop over the readers and read the values. */
                Object[] values = new Object[nColumns];
                for (int i = 0; i < nColumns; i++) {
                    columnReaders[i].readValue(values);
                }

                /* Add the values to the result object. */
                result.addRow(values);
                // Only rows that read successfully count toward bSize, so a batch with read errors
                // consumes more than bSize source rows.
                curSize++;
            } catch (SQLException se) {
                /* Add the error to the running list. */
                long rowError = currentRow + rowOffset;
                errorRows.add(new Long(rowError));

                /* Write the message to an error message file. */
                writeError(se);

                /* Add one to the error tolerance counter. */
                errorCount++;

                /* If we have exceeded the error tolerance then we should
                 * abort. */
                if (errorTolerance != -1L && errorCount > errorTolerance) {
                    /* Write a message to an error message file. */
                    writeMessage("Error tolerance limit exceeded.\n",
                                               null);
                    throw connection.exceptions.newException(6175, "HY000");
                }
            }

            /* Read the next row. */
            hasMoreRows = rowSource.read();
        } while (hasMoreRows && curSize < bSize);
        return result;
    }

    /**
     * Collects any error rows and returns a count. The internal result handle
     * will be released on the server in this step so the caller can only invoke
     * this function once within a transaction.
     *
     * @param abort Abort the transaction if true, otherwise commit.
     * @return The number of error rows.
     * @throws SQLException If an I/O error occurs or an error is returned.
     */
    private long collectErrors(boolean abort) throws SQLException {
        /* Commit or abort the transaction and process all the error rows. */
        QueryResult result;
        try {
            // Action 2 aborts the job and action 1 commits it.
            int action = (abort ? 2 : 1);
            result = connection.remote.execute(QueryResult
                                                                 .createEnd(resultHandle,
                                                                    action));
            // Warnings are collected before the error check, so they reach status even when the
            // end step fails.
            connection.checkWarnings(status);
        } catch (SqlException coe) {
            throw connection.wrapException(coe);
        }
        if (result.isError()) {
            throw connection.createException(result);
        }

        /* Read the error result rows. We will stop when there is no more row. */
        long nRows = 0L;
        RowNavigator nav = result.getNavigator();
        boolean hasMore = nav.next();
        while (hasMore) {
            /* Add one to the number of rows. */
            nRows++;

            /* Get the values from the error row. */
            Object[] values = nav.getValues();
            // Error rows have the layout row number, offset, error code, message, SQL state. A
            // null in one of the first three slots would fail when unboxed to int.
            int rowNumber = (Integer) values[0];
            int offset = (Integer) values[1];
            int errorCode = (Integer) values[2];
            String message = (String) values[3];
            String sqlState = (String) values[4];

            /* Write the elements to the error message file. */
            if (logWriter != null) {
                try {
                    // The end step reports each error as a row number plus an offset. Adding 1
                    // makes the logged number one-based; for example, rowNumber 5 and offset 1000
                    // log "Row number=1006".
                    logWriter.write("Row number=" + (rowNumber + offset + 1) + "\r\n");
                    logWriter.write("Error code=" + errorCode + "\r\n");
                    logWriter.write("SQL state=" + sqlState + "\r\n");
                    logWriter.write("Message=" + message + "\r\n");
                } catch (IOException ioe) {
                    throw baseConnection.getExceptions().wrapIOException(
                                                                                            ioe);
                }
            }

            /* Add the row number to the error list. */
            errorRows.add(new Long(rowNumber + offset + rowOffset));

            /* Get the next row. */
            hasMore = nav.next();
        }
        return nRows;
    }

    /**
     * Closes the active result handle on the server. The handle is cleared
     * even if closing fails.
     *
     * @throws SQLException If an error occurs.
     */
    private void closeResultHandle() throws SQLException {
        if (resultHandle != 0L) {
            try {
                connection.remote.execute(QueryResult.createClose(resultHandle));
                connection.checkWarnings(status);
            } catch (SqlException coe) {
                throw connection.wrapException(coe);
            } finally {
                // The handle is cleared even when the close request fails, so a later call does
                // not try to close it again.
                resultHandle = 0L;
            }
        }
    }

    /**
     * Creates a batch of data from the input function and sends it to the
     * server. The row numbers returned with any errors will be fixed to the
     * input file, not the start of this batch.
     *
     * @param bSize Target number of rows in the batch.
     * @return The number of rows successfully inserted.
     * @throws SQLException If an error occurs.
     */
    private long sendBatch(int bSize) throws SQLException {
        /* The current last row is the starting row for this batch. */
        long startRow = currentRow;

        /* Retrieve a batch worth of data. */
        QueryResult sendResult = fetchBatch(bSize);

        /* Get the number of rows read. */
        long nRead = sendResult.getNavigator().getRowCount();

        /* Send the batch. */
        long nErrors = 0L;
        QueryResult result;
        try {
            result = connection.remote.execute(sendResult);
            connection.checkWarnings(status);
        } catch (SqlException coe) {
            throw connection.wrapException(coe);
        }
        if (result.isError()) {
            throw connection.createException(result);
        }

        /* Read the error result rows. We will stop when there is no more row. */
        RowNavigator nav = result.getNavigator();
        boolean hasMore = nav.next();
        while (hasMore) {
            /* Add one to the number of errors. */
            nErrors++;
            errorCount++;

            /* Get the values from the error row. The row number is relative to
             * the start of this batch, so adjust it here. */
            Object[] values = nav.getValues();
            // Batch error rows have no offset column, so the layout is row number, error code,
            // message, SQL state.
            int rowNumber = (Integer) values[0];
            int errorCode = (Integer) values[1];
            String message = (String) values[2];
            String sqlState = (String) values[3];

            /* Write the elements to the error message file. */
            if (logWriter != null) {
                try {
                    // The server numbers failed rows from zero within the batch, and startRow is
                    // the count of source rows consumed before this batch, so startRow + rowNumber
                    // + 1 gives a one-based source row. For example, startRow 200 and rowNumber 3
                    // log "Row number=204".
                    logWriter.write("Row number=" + (startRow + rowNumber + 1L) + "\r\n");
                    logWriter.write("Error code=" + errorCode + "\r\n");
                    logWriter.write("SQL state=" + sqlState + "\r\n");
                    logWriter.write("Message=" + message + "\r\n");
                } catch (IOException ioe) {
                    throw baseConnection.getExceptions().wrapIOException(ioe);
                }
            }

            /* Add the row number to the error list. */
            errorRows.add(new Long(startRow + rowNumber + rowOffset));

            /* Get the next row. */
            hasMore = nav.next();
        }

        /* Return the number of successfully inserted rows. */
        return nRead - nErrors;
    }

    /**
     * Opens the bulk job on the server.
     *
     * @throws SQLException If an error occurs.
     */
    private void openBulkJob() throws SQLException {
        /* Create the open operation and send it. */
        QueryResult openResult = new QueryResult(22);
        // The command has the form "BULK <operation> <sessionId> <tableName> <columnList>", with
        // INSERT as the default operation. For example, session 42 and table T give "BULK INSERT
        // 42 T " followed by the column list.
        StringBuilder opString = new StringBuilder();
        opString.append("BULK ");
        if (operation == null) {
            opString.append("INSERT");
        } else {
            opString.append(operation);
        }
        opString.append(' ');
        opString.append(sessionId);
        opString.append(' ');
        opString.append(tableName);
        opString.append(' ');
        opString.append(columnList);
        openResult.setCommand(opString.toString());

        QueryResult result;
        try {
            /* Send to the server to get the result handle. */
            result = connection.remote.execute(openResult);
            connection.checkWarnings(status);

            /* If we got an exception then process it. */
            if (result.getType() == 2) {
                /* Throw an error. */
                throw connection.createException(result);
            }
        } catch (SqlException coe) {
            throw connection.wrapException(coe);
        }

        /* Save the result handle for closing later. */
        resultHandle = result.getHandle();

        /* Save the meta data and save off the job info. */
        metaData = result.rowMetadata;
        // This must run before any batch is built, because it sets batchSize.
        readJobInfo(result);

        /* Write the job identifier to the message file. */
        if (jobIdentifier != null && logWriter != null) {
            try {
                logWriter.write("Job Identifier=" + jobIdentifier + "\r\n");
            } catch (IOException ioe) {
                throw baseConnection.getExceptions().wrapIOException(ioe);
            }
        }
    }

    /**
     * Gets the job name and batch size from the result set.
     *
     * @param result Result from the open request.
     * @throws SQLException If an error occurs.
     */
    private void readJobInfo(QueryResult result)
                                                                                           throws
                                                                                           SQLException {
        /* Get the job info from the first row of the navigator. */
        RowNavigator jobInfo = result.getNavigator();
        // If the open result has no row, jobIdentifier and batchSize keep their previous values.
        if (jobInfo.next()) {
            /* Save the job name. */
            Object[] params = jobInfo.getValues();
            jobIdentifier = (String) params[0];
            int srvBatchSize = (Integer) params[1];

            /* Set the batch size. Use the requested limit if it is set and
             * smaller than the server batch size. */
            batchSize = (batchSizeLimit > 0L && batchSizeLimit < (long) srvBatchSize) ? (int) batchSizeLimit
                                                                                         : srvBatchSize;

        }
    }

    /**
     * Creates the column reader objects.
     *
     * @throws SQLException If an internal error occurs.
     */
    private void initColumnReaders() throws SQLException {
        /* Get the number of columns. */
        int nColumns = metaData.getColumnCount();

        /* Allocate the column reader arrays. */
        columnReaders = new ColumnReader[nColumns];

        /* Assign a reader for each column. */
        for (int i = 0; i < nColumns; i++) {
            /* Get the data type for the target column. */
            int type = metaData.types[i].typeCode;

            /* Pick the reader for the data type. */
            switch (type) {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    columnReaders[i] = new IntColumnReader(
                                                                                                       rowSource, i, i);
                    break;
                // This type code is read through the long reader.
                case 25:
                    columnReaders[i] = new LongColumnReader(
                                                                                                        rowSource, i, i);
                    break;
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    columnReaders[i] = new DoubleColumnReader(
                                                                                                          rowSource, i, i);
                    break;
                case Types.LONGVARBINARY:
                // These type codes are read as binary, like LONGVARBINARY.
                case 60:
                case 61:
                    columnReaders[i] = new BinaryColumnReader(
                                                                                                          rowSource, i, i);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    columnReaders[i] = new DecimalColumnReader(
                                                                                                           rowSource, i, i);
                    break;
                case Types.BOOLEAN:
                    columnReaders[i] = new BooleanColumnReader(
                                                                                                           rowSource, i, i);
                    break;
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                // This type code is read as a string.
                case 100:
                    columnReaders[i] = new StringColumnReader(
                                                                                                          rowSource, i, i);
                    break;
                case Types.DATE:
                    columnReaders[i] = new DateColumnReader(
                                                                                                        rowSource, i, i);
                    break;
                case Types.TIME:
                    columnReaders[i] = new TimeColumnReader(
                                                                                                        rowSource, i, i);
                    break;
                case Types.TIMESTAMP:
                    columnReaders[i] = new TimestampColumnReader(
                                                                                                             rowSource, i, i);
                    break;
                default:
                    UtilDebug.check("Unexpected target data type", false);
            }
        }
    }

    /**
     * Base class for a value readers.
     */
    private abstract class ColumnReader {
        /* The source column. */
        final RowSource source;

        /* The column index in the target row. */
        final int columnIndex;

        /* The column index in the source row. */
        final int targetIndex;

        /**
         * Internal constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        ColumnReader(RowSource source,
                                             int columnIndex,
                                             int targetIndex) {
            this.source = source;
            this.columnIndex = columnIndex;
            this.targetIndex = targetIndex;
        }

        /**
         * Reads a source value and sets a target value from it. The type of the
         * target value must be a Values type and it must be null compatible.
         *
         * @param inRow Target row.
         * @throws SQLException If an I/O error occurs.
         */
        abstract void readValue(Object[] inRow) throws SQLException;
    }

    /**
     * Column reader for strings.
     */
    private class StringColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        StringColumnReader(RowSource source,
                                                   int columnIndex,
                                                   int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            // isNull is checked first so the typed getter is never called for a null value.
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                String sourceValue = source.getString(targetIndex);
                inRow[columnIndex] = ValueMapper.getString(sourceValue);
            }
        }
    }

    /**
     * Column reader for binary strings.
     */
    private class BinaryColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        BinaryColumnReader(RowSource source,
                                                    int columnIndex,
                                                    int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                byte[] sourceValue = source.getBytes(targetIndex);
                // Binary values are wrapped in BinaryValue rather than stored as a raw array.
                inRow[columnIndex] = new BinaryValue(sourceValue, true);
            }
        }
    }

    /**
     * Integer column reader.
     */
    private class IntColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        IntColumnReader(RowSource source,
                                            int columnIndex,
                                            int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                int sourceValue = source.getInt(targetIndex);
                // Integer-family columns (INTEGER, SMALLINT, TINYINT) all go through getInt and
                // fromInt.
                inRow[columnIndex] = NumericValues.fromInt(sourceValue);
            }
        }
    }

    /**
     * Long integer column reader.
     */
    private class LongColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        LongColumnReader(RowSource source,
                                             int columnIndex,
                                             int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                long sourceValue = source.getLong(targetIndex);
                inRow[columnIndex] = NumericValues.fromLong(sourceValue);
            }
        }
    }

    /**
     * Decimal data column reader.
     */
    private class DecimalColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        DecimalColumnReader(RowSource source,
                                                    int columnIndex,
                                                    int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                BigDecimal sourceValue = source.getBigDecimal(targetIndex);
                inRow[columnIndex] = ValueMapper.fromDecimal(sourceValue);
            }
        }
    }

    /**
     * Floating point column reader.
     */
    private class DoubleColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        DoubleColumnReader(RowSource source,
                                               int columnIndex,
                                               int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                double sourceValue = source.getDouble(targetIndex);
                // Double.doubleToLongBits passes the exact bit pattern, but it collapses every NaN
                // to one canonical NaN.
                inRow[columnIndex] = ValueMapper.fromDoubleBits(Double.doubleToLongBits(sourceValue));
            }
        }
    }

    /**
     * Boolean column reader.
     */
    private class BooleanColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        BooleanColumnReader(RowSource source,
                                                    int columnIndex,
                                                    int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                boolean sourceValue = source.getBoolean(targetIndex);
                inRow[columnIndex] = ValueMapper.fromBoolean(sourceValue);
            }
        }
    }

    /**
     * Date column reader.
     */
    private class DateColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        DateColumnReader(RowSource source,
                                             int columnIndex,
                                             int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                TimestampValue sourceValue = source.getTimestamp(targetIndex);

                /* Shift the value by the time zone offset and then convert it
                 * to seconds. */
                long tzOffset = connection.getCalendar().getTimeZone().getOffset(sourceValue.getMillis());
                // The instant is shifted to local wall-clock time before it is converted to
                // seconds. For example, epoch millis 0 in a zone at UTC+1 give 3600. Division
                // truncates toward zero, so -1500 ms becomes -1.
                inRow[columnIndex] = new DateTimeValue((sourceValue.getMillis() + tzOffset) / 1000L);
            }
        }
    }

    /**
     * Time column reader.
     */
    private class TimeColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        TimeColumnReader(RowSource source,
                                             int columnIndex,
                                             int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                TimestampValue sourceValue = source.getTimestamp(targetIndex);

                /* Get a calendar. */
                Calendar cal = connection.getCalendar();

                /* Save the local time fields. */
                cal.setTimeInMillis(sourceValue.getMillis());
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int seconds = cal.get(Calendar.SECOND);

                /* Rebuild the time of day without the date. */
                cal.clear();
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, seconds);
                long millisecs = cal.getTimeInMillis();

                /* Extract the nanoseconds. */
                int nSeconds = sourceValue.getNanos();

                /* Get the total number of seconds after midnight. */
                cal.setTimeInMillis(millisecs);
                // Seconds after midnight, for example 13:45:30 gives 13*3600 + 45*60 + 30 = 49530.
                int daySecs = cal.get(Calendar.HOUR_OF_DAY) * 3600
                                                  + cal.get(Calendar.MINUTE) * 60
                                                  + cal.get(Calendar.SECOND);
                inRow[columnIndex] = new TimeValue(daySecs, nSeconds, 0);
            }
        }
    }

    /**
     * Timestamp column reader. Passes the time zone offset in seconds along
     * with the value.
     */
    private class TimestampColumnReader extends ColumnReader {
        /**
         * Constructor.
         *
         * @param source The source column.
         * @param columnIndex Column index in the target row.
         * @param targetIndex Column index in the source row.
         */
        TimestampColumnReader(RowSource source,
                                                      int columnIndex,
                                                      int targetIndex) {
            super(source, columnIndex, targetIndex);
        }

        /**
         * Reads a source value and sets a target value from it.
         *
         * @param inRow Target row as an object array.
         * @throws SQLException If an I/O error occurs.
         */
        @Override
        void readValue(Object[] inRow) throws SQLException {
            if (source.isNull(targetIndex)) {
                inRow[columnIndex] = null;
            } else {
                TimestampValue sourceValue = source.getTimestamp(targetIndex);

                /* Calculate the time zone offset to UTC at the time of the
                 * value, in seconds. */
                int offset = connection.getCalendar().getTimeZone().getOffset(sourceValue
                                                                                                                 .getMillis()) / 1000;

                /* Return the timestamp value with its offset. */
                inRow[columnIndex] = new DateTimeValue(Math.floorDiv(sourceValue
                                                                                    .getMillis(), 1000L),
                                                                                    sourceValue.getNanos(), offset);
            }
        }
    }
}
