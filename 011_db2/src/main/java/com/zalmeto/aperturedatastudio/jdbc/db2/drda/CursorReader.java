/*
 * Reads the rows of an open cursor from DRDA reply buffers and sends the requests needed to get
 * more of them. fetchNext first calls processPendingBlock, which sends the request written by
 * afterParse when the current query block is used up, then reads the row's SQLCA and column
 * values. Long columns left unread are kept in pendingColumns. fetchColumn later reads or skips
 * them, either when a caller asks for one through getColumnAccessor or when advanceCursor moves to
 * the next row. Long data that needs its own request is sent by writeLobData or requestLobSegment
 * and read back by readLobBytes on the separate buffer primaryReader, while savedReader holds the
 * regular reader. The state shared with DrdaRequest (needsFlush, keepPending, queryState) decides
 * each of these steps, and reset or copyFrom set it again.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.VersionedColumn;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConnectionEvent;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConnectionListener;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Handles the reading of the results to a cursor open and fetch requests.
 */
public class CursorReader extends DrdaRequest implements ConnectionListener
{
   private static String footprint = "$Revision$";
    // set when the query has to be resumed with a later read
    private boolean pendingResume;

    // the number of rows fetched and the status of the fetch operation
    public int rowsFetched;
    /**
     * -1 means no end-of-data code point has been seen yet; processReply sets 1 or 2,
     * WriteExecuteCommand can also set it through the result set's cursor, and reset puts it back
     * to -1.
     */
    public int fetchStatus = -1;

    // the number of columns to read for each row
    int columnCount;

    // separate buffer used for long data
    public DrdaBuffer primaryReader;

    // reader saved while the separate buffer is in use
    public DrdaBuffer savedReader;

    // The amount of memory to use for parsing long data
    // default to 2 MB. 
    int cacheSize = 1024 * 1024 * 2;


    // constructor
    public CursorReader(DB2ImplConnection implConn, DrdaConnection connectionState, DrdaBuffer reader, DrdaWriter writer, PackageIdentifier packageDescriptor, boolean cursorReuse)
    {
        super(implConn, connectionState, reader, writer, packageDescriptor, cursorReuse);
        // -1 means the count has not been taken yet; fetchNext copies columns.length into it on
        // its first call once columns is known.
        columnCount = -1;

        // The connection setting is in kilobytes: 512 gives 524288 bytes; zero or a negative
        // setting keeps the 2 MB default.
        if (implConn.longDataCacheSize > 0)
            cacheSize = implConn.longDataCacheSize * 1024;
    }

    /**
     * Reads the reply for a pending block and, when needed, requests and reads the next one.
     *
     * @param ctx   reply context
     * @return      false if no further row is available now
     * @throws DrdaException
     * @throws SQLException
     */
    private boolean processPendingBlock(ReplyContext ctx) throws DrdaException, SQLException
    {
        // The buffered reply may still hold unread bytes that belong to it, so those replies are
        // processed before any new request is sent.
        if (reader.remaining() == 0) // no row of the current query block is left unread
        {
            if (!reader.isEmpty()) // if buffer is not empty
            {
                processReplies(ctx);
                // When the processed reply cleared keepPending, the query has stopped;
                // pendingResume and queryState = 1 mark it for resuming, and no row is returned.
                if (!keepPending)
                {
                    pendingResume = true;
                    queryState = 1;
                    return false;
                }
            }
            else if (connectionState.useSecondaryBuffer &&
                     primaryReader != null)
            {
                // The regular reader is swapped for primaryReader only for this check, and the
                // finally block puts it back even if processReplies throws.
                DrdaBuffer tempReader = reader;

                try
                {
                    reader = primaryReader;
                    if (reader.remaining() == 0 &&
                        !reader.inputClosed
                            && !reader.isEmpty())
                    {
                        processReplies(ctx);
                        if (!keepPending)
                        {
                            pendingResume = true;
                            queryState = 1;
                            return false;
                        }
                    }
                }
                finally
                {
                    reader = tempReader;
                }

            }

            // Without needsFlush no further request can be sent, so there are no more rows.
            if (!needsFlush)
                return false;
            if (reader.remaining() > 0) // the buffered reply holds rows: no continue request yet
                return true;

            // Writes the request, sends it and reads its reply into the buffer; the order matters
            // because processReplies reads what sendRequest asked for.
            afterParse(ctx);
            sendRequest();
            processReplies(ctx);

            // Once a new block has arrived, the long data of the previous row can no longer be
            // read; setNull2(false) marks those columns as done so that getColumnAccessor and
            // advanceCursor do not try to fetch them.
            if ( connectionState.protocolVersion >= 7 
              && hasPendingRows()
               )
            {
                // columns still pending are no longer available
                for ( int i = 0; i < pendingColumns.size(); i++ )
                {
                    ColumnDescriptor ud = 
                            pendingColumns.get(i);
                    ud.holder.setNull2(false);
                }
                pendingColumns.clear();
            }

            // The new reply may itself clear needsFlush, for example when it ends the query.
            if (!needsFlush)
                return false;
        }
        // Reached when the buffer still had unread row data or a new block was read.
        return true;
    }


    /**
     * Flush any pending rows.
     *
     * @throws SQLException
     */
    public void flushPending() throws SQLException
    {
        try
        {
            // Only a streaming reader has a segment to discard; a DrdaException with code 1001 is
            // swallowed, the same code that fetchNext treats as a stop rather than an error.
            if (  isStreaming() )
                reader.discardSegment();
        }
        catch (DrdaException de)
        {
            if ( de.getCode() != 1001 )
                throw connectionState.exceptions.wrap(de);             
        }
    }


    /**
     * Process a reply data stream.
     *
     * @param length
     * @param codePoint
     * @param ctx
     * @return false if processing should stop
     */
    @Override
    public boolean processReply(int length, int codePoint, ReplyContext ctx) throws SQLException
    {
        try
        {
            boolean more = true;
            switch (codePoint)
            {

                // The two-byte value is read only to move the buffer past it.
                case 8469:
                    reader.readShort();
                    break;

                case 8479:
                    // fetchStatus becomes 2 only when the byte is 240 and the connection reports
                    // end of query; any other byte, or a connection that does not report it, gives
                    // 1.
                    if (reader.readByte() == 240
                          && connectionState.implConn.connection.reportsEndOfQuery())
                        fetchStatus = 2;
                    else
                        fetchStatus = 1;
                    break;

                case 8709:
                    // Setting needsFlush before the base class handles the object lets
                    // processPendingBlock and afterParse send a further request later.
                    needsFlush = true;
                    more = super.processReply(length, codePoint, ctx);
                    break;

                default:
                    more = super.processReply(length, codePoint, ctx);
            }
            return more;
        }
        catch (DrdaException e)
        {
            throw connectionState.exceptions.wrap(e);
        }

    }

    /**
     * Get the next set of result set columns.
     *
     * @param ctx  reply context
     * @return true if the next fetch was successfully processed, false otherwise
     * @throws SQLException
     */
    public boolean fetchNext(ReplyContext ctx) throws SQLException
    {

        try
        {
            // processPendingBlock returns false when the query is suspended or has no more blocks,
            // so nothing of a row has been read yet.
            if (!processPendingBlock(ctx))
                return false;

            if (columnCount == -1 && columns != null)
                columnCount = columns.length;

            // advance for the fetch, except for firsttime
            if ( rowsFetched > 0 
              && !advanceCursor(ctx)
               )
                return false;

            // keepPending is saved before processSqlca so that a change from true to false,
            // meaning this reply closed the query, can be seen afterwards.
            boolean tmp = keepPending;

            processSqlca(ctx);
            // An error recorded while the SQLCA was processed is thrown here, before any column
            // data is read.
            if ( pendingError != null )
                throw ( pendingError );
	
            if ( tmp 
              && !keepPending
               )
                return false;

            if (reader.readByte()
                    != 0)
            {
                // the value is read and not used
            }

            // A row is present when more blocks can still be requested or the buffer still holds
            // data.
            boolean next = (needsFlush
                    || !reader.isEmpty());
            // From the second row on, materializeLobs gives each column a copy of its holder
            // before applyColumnUpdates reads the new row into it.
            if (next)
            {
                // materialize the long column types before proceeding
                if (hasLobColumns)
                    materializeLobs();

                // Counts rows; it is still 0 on the first call, which is why advanceCursor is
                // skipped then.
                rowsFetched++;
                pendingResume = false;

                applyColumnUpdates();
            }
            return next;
        }
        catch (DrdaException e)
        {
            // Code 1001 ends the fetch the same way a suspended query does in processPendingBlock:
            // it is marked for resuming and false is returned instead of an exception.
            if (e.getCode() == 1001)
            {
                pendingResume = true;
                queryState = 1;
                return false;
            }
            throw connectionState.exceptions.wrap(e);
        }

    }

    /**
     * Each call starts with an empty pendingColumns, created on the first call. On the first row
     * the holders are kept. After that each holder is replaced by getCopy and baseData is pointed
     * at the same object, so the holder must also be a BaseData.
     */
    private void materializeLobs()
    {
        if (pendingColumns == null)
        {
            pendingColumns =
                    new ArrayList<ColumnDescriptor>();
        }
        else
            pendingColumns.clear();

        if (rowsFetched > 0)
        {
            int numCols = columns.length;
            ColumnDescriptor column; // an element of columns
            for (int i = 0; i < numCols; i++)
            {
                column = columns[i];
                if (column.holder != null)
                {
                    // replace the holder with its copy
                    column.holder = column.holder.getCopy();
                    column.holder = column.holder;
                    column.baseData = (BaseData) column.holder;
                }
            }
        }
    }


    /**
     * Advance the cursor on the server in preparation for the next fetch operation.
     *
     * @param   ctx   Reply context
     * @return  true if we succeed
     * @throws  SQLException
     * @throws  DrdaException
     */
    private boolean advanceCursor(ReplyContext ctx)
        throws SQLException, DrdaException
    {
        // With protocol version 7 or later and columns still pending, each column of the previous
        // row that is still unread and not held in STATE_LOB mode is skipped with
        // fetchColumn(skipData = true). Only the last index passes true for useCache, so only
        // after that column may fetchColumn process the next reply. Without pending columns, a
        // query that cannot send more requests or is no longer pending stops here.
        if ( connectionState.protocolVersion >= 7 
          && hasPendingRows()
           )
        {
            // skip the long data of the previous row that was not read
            int size = 0;
            if (rowsFetched > 0)
            {
                ColumnDescriptor monitor; // an element of pendingColumns
                size = pendingColumns.size();

                for ( int i = 0; i < size; i++ )
                {
                    monitor =
                            pendingColumns.get(i);
                    if (monitor.holder.isNull2()
                            && monitor.holder.getHoldMode() != DataHolder.STATE_LOB)
                    {
                        fetchColumn(monitor, true, i == size - 1);
                    }
                }
            }
        }
        else if ( !needsFlush
               || !keepPending
                )
            return false;

        // After the previous row's leftovers are passed, the next block is made available the same
        // way fetchNext does it.
        if ( !processPendingBlock(ctx)
          )
            return false;

        return true;
    }

    /**
     * Get data for a long column.
     * <p/>
     * Pending columns before the requested one are read first.
     *
     * @param   columnIndex Column ID, starting at 1
     * @param   ctx Reply context
     * @return  A BaseData object
     * @throws  SQLException
     */
    public BaseData getColumnAccessor(int columnIndex, ReplyContext ctx)
        throws SQLException
    {
        // columnIndex starts at 1, so column 3 is columns[2]; an index out of range throws
        // ArrayIndexOutOfBoundsException.
        ColumnDescriptor column = columns[columnIndex - 1];
        // A column without a holder has its value in baseData already and needs no read.
        if ( column.holder == null )
            return column.baseData;

        // The stream holds pending columns in order, so every still-unread column before the
        // requested one must be read or skipped first. retrieveColumn is passed as skipData. The
        // requested column is always read, with skipData false, and the loop stops there, so later
        // columns stay pending. A column already read (isNull2 false) returns at once.
        if ( column.holder.isNull2()
                && column.holder.getHoldMode() != DataHolder.STATE_LOB)
        {
            // columns before the requested one are skipped unless a cache size is configured
            boolean retrieveColumn = (implConn.longDataCacheSize == -1);

            int dsLen = pendingColumns.size(); // datastructure length
            ColumnDescriptor monitor; // an element of pendingColumns
            for (int j = 0; j < dsLen; j++)
            {
                monitor =
                        pendingColumns.get(j);
                if (monitor != column)
                {
                    // Columns read earlier are not read again; the stream position has already
                    // moved past them.
                    if (monitor.holder.isNull2())
                    {
                        // only materialize the unmaterialized
                        fetchColumn(monitor, retrieveColumn, j == dsLen - 1);
                    }
                }
                else
                {
                    fetchColumn(monitor, false, j == dsLen - 1);
                    break;
                }
            }
        }

        return column.baseData;
    }

    /**
     * Apply updates to each column.
     *
     * @throws  DrdaException
     * @throws  SQLException
     */
    private void applyColumnUpdates() throws DrdaException, SQLException
    {
        // Reads the columns in order straight from the reader; the holder takes the data if
        // present, otherwise baseData must be a DataValue.
        for ( int i = 0; i < columnCount; i++ )
        {
            ColumnDescriptor column = columns[i];
            (column.holder != null ? column.holder : (DataValue) column.baseData).readRowData(this, reader, column);
        }
    }

    /**
     * Get the value for a column.
     *
     * @param column    The ColumnDescriptor
     * @param skipData  Whether to skip the data instead of storing it
     * @param useCache  Whether this is the last pending column, after which the next reply is processed
     * @throws SQLException
     */
    public void fetchColumn(ColumnDescriptor column, boolean skipData, boolean useCache)
        throws SQLException
    {
        try
        {
            // The declared length decides whether there is anything to read; 0 returns at once
            // after putting back the streaming state.
            long size = (column.holder.getLength());
            boolean switched = false;
            boolean savedHere = false;
            boolean isNull = false;
            // Streaming state 3 is changed to 1 for the read, and switched makes sure state 3 is
            // set again on each exit path below.
            if (reader.state == 3)
            {
                // leave streaming mode while the long data is read; it is restored at the end
                reader.state = 1;
                switched = true;
            }
	
            if (size == 0)
            {
                if (switched)
                    reader.state = 3;
                return;
            }

            // primaryReader is created lazily. If the regular reader holds no data for this
            // column, the read either moves to the next part of a continued streaming buffer or
            // goes to primaryReader. savedHere records that this call saved the regular reader, so
            // it is put back at the end.
            if (connectionState.useSecondaryBuffer && !switched)
            {
                if (primaryReader == null)
                    primaryReader = connectionState.createBuffer();
                savedReader = reader;
                savedHere = true;

                if (!reader.containsData(false))
                {
                    if (isStreaming() &&
                                                                reader.continued)
                    {
                        reader.savePosition();
                        switched = true;

                        reader.advanceBuffer();

                        reader.positionOnData(false);
                        reader.restoreMark();

                        if (!reader.containsData(true))
                            reader = primaryReader;
                    }
                    else
                        reader = primaryReader;
                }
            }

            // An empty buffer means the data has not arrived; the request from afterParse is
            // written and sent before reading.
            if (reader.isEmpty())
            {
                afterParse(implConn.warnings);
                sendRequest();
            }

            // Each object before the column data (code point 5228) is skipped: ddmLength includes
            // the 4-byte header already read, so ddmLength - 4 bytes are skipped.
            int codePoint = reader.readCodePoint();

            int ddmLength = reader.dssLength;
            // skip everything before the data of this column
            while (codePoint != 5228)
            {
                reader.skipBytes(ddmLength - 4);
                codePoint = reader.readCodePoint();
                ddmLength = reader.dssLength;
            }

            int dataLength;
            // 32776 takes the length from extendedLength, 32772 gives -1 for data of unknown
            // length read to the end of the segment, and any other value is the object length less
            // its 4-byte header, for example 104 gives 100 bytes.
            if (ddmLength == 32776)
                dataLength = reader.extendedLength;
            else if (ddmLength == 32772)
                dataLength = -1;
            else
                dataLength = ddmLength - 4; // size of data
            // A nullable column at protocol version 7 or later has a one-byte indicator first,
            // where 255 means null; a known length drops by one, so 100 becomes 99.
            if (column.metadata.nullable &&
                  connectionState.protocolVersion >= 7)
            {
                // read the null indicator
                isNull = (reader.readByte() == 255);
                if (dataLength != -1)
                    dataLength -= 1;
            }

            // Skipping still has to move past the data: data of unknown length is discarded to the
            // end of its segment, otherwise exactly dataLength bytes are skipped.
            if (skipData)
            {
                if (ddmLength == 32772)
                    reader.discardSegment();
                else
                    reader.skipBytes(dataLength);
            }
            else if (!isNull)
            {
                // A null value reads nothing here; the holder keeps its earlier content and only
                // its pending flag is cleared at the end.
                readData(column.holder,
                        dataLength,
                        cacheSize);
            }

            // after the last pending column the next reply is processed
            if (switched == false &&
                  connectionState.drainAfterLob == true &&
                  useCache == true)
            {

                // Only after the last pending column, with drainAfterLob set and no mode switch,
                // is one more reply object read. It is tried on primaryReader first and, on any
                // exception, read again on the saved reader. In the other branch, a reply left in
                // primaryReader is processed in full.
                if (primaryReader != null && reader != primaryReader)
                {
                    if (reader != primaryReader)
                    {
                        savedReader = reader;
                        reader = primaryReader;
                    }
                    try
                    {
                        codePoint = reader.readCodePoint();
                        processReply(reader.dssLength, codePoint, implConn.warnings);
                    }
                    catch (Exception e)
                    {
                        // retry on the saved reader
                        reader = savedReader;
                        codePoint = reader.readCodePoint();
                        processReply(reader.dssLength, codePoint, implConn.warnings);
                    }
                }
                else
                {
                    try
                    {
                        codePoint = reader.readCodePoint();
                        processReply(reader.dssLength, codePoint, implConn.warnings);
                        if (reader == primaryReader)
                        {
                            if (!reader.isEmpty())
                            {
                                processReplies(implConn.warnings);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        if (reader != primaryReader)
                        {
                            savedReader = reader;
                            reader = primaryReader;
                        }
                        if (!reader.isEmpty())
                        {

                            codePoint = reader.readCodePoint();
                            processReply(reader.dssLength, codePoint, implConn.warnings);
                        }
                    }
                }
                // Whichever reader was used to drain, the regular reader stored in savedReader is
                // current again afterwards.
                reader = savedReader;
            }

            // Restores the reader saved on entry when the secondary buffer is in use and the reader
            // was saved in this call. size cannot be 0 here.
            if (connectionState.useSecondaryBuffer && size != 0 && savedHere)
            {
                reader = savedReader;
            }

            if (switched)
            {
                reader.state = 3;
            }
            // Marks the column as read so that getColumnAccessor and advanceCursor do not fetch it
            // again.
            column.holder.setNull2(false);
        }
        catch (DrdaException e)
        {
            // make sure the thrown exception carries a message
            if (e.getMessage() == null)
            {
                // A DrdaException without a message becomes error 7122 with the exception's class
                // name as its argument, so the SQLException still says something.
                String name = e.getClass().toString();
                throw connectionState.exceptions.createWithArgs(7122,
                                  new String[]{name});
            }
            throw connectionState.exceptions.wrap(e);
        }
    }

    /**
     * Sends one DDM (code point 8213) for long data on its own DSS. When the statement reader is
     * neither primaryReader nor already empty or terminated, it must be read to its end first; if
     * it fails or does not finish, error 6091 is thrown before anything is written.
     */
    public final void writeLobData(byte[] data, long length, boolean isOffset, boolean isLast)
        throws DrdaException, SQLException
    {
        // the statement reader has to be read to its end before this request is sent
        if ( connectionState.statementReader !=
                                            primaryReader &&
                                            !connectionState.statementReader.isEmpty() &&
                                            !connectionState.statementReader.isTerminated() )
        {
            boolean finished;
            try
            {
                finished = connectionState.statementReader.finishReading();
            }
            catch (Exception e)
            {
                throw connectionState.exceptions.createChained(connectionState.exceptions.wrap(e), 1,
                         6091);
            }
            if (!finished)
                throw connectionState.exceptions.create(6091);
        }

        int dssLengthLocation;
        int ddmLengthLocation;
        // When the shared writer already holds unsent bytes (dataLength > 0), the request is built
        // in a new writer so the two requests are not mixed.
        DrdaWriter localWriter = writer;

        // use a separate writer while the shared one holds data
        if (localWriter.dataLength > 0)
            localWriter =
                    new DrdaWriter(
                            connectionState,
                            connectionState.currentCodePage);

        int protCnt = 1;

        dssLengthLocation = localWriter.beginDss(
                (short) 1, (short) 0,
                protCnt);
        ddmLengthLocation = localWriter.beginDdm(
                (short) 8213);
        localWriter.writePackage(packageDescriptor, false, false);
        // The length field counts its own 4-byte header: 16 raw package bytes give 20.
        localWriter.writeShort(packageDescriptor.rawBytes.length +
                         4);
        localWriter.writeShort(8539);
        localWriter.writeBytes(packageDescriptor.rawBytes);

        localWriter.writeShort(5);
        localWriter.writeShort(8525);
        // isOffset selects value 2, otherwise 3; requestLobSegment always sends 3.
        if (isOffset)
            localWriter.writeByte((int) 2);
        else
            localWriter.writeByte((int) 3);

        // Length 12 is a 4-byte header plus 8 bytes, so data is expected to be 8 bytes long.
        localWriter.writeShort(12);
        localWriter.writeShort(8527);
        localWriter.writeBytes(data);
        localWriter.writeShort(12);
        localWriter.writeShort(8526);
        localWriter.writeLong(length);

        // marker written only for the last chunk
        if (isLast)
        {
            // Length 5 is a 4-byte header plus the one byte that follows.
            localWriter.writeShort(5);
            localWriter.writeShort(8546);
            localWriter.writeByte(241);
        }

        // have to do NOD last
        localWriter.endDdm(ddmLengthLocation);
        localWriter.endDss(dssLengthLocation);

        try
        {
            // A SQLException from flush passes through unchanged; any other failure discards the
            // writer's buffer, ignores a failed discard and is wrapped as a SQLException.
            localWriter.flush();
                }
        catch (SQLException sqle)
        {
            throw sqle;
        }
        catch (Exception e)
        {
            try
            {
                localWriter.discard();
            }
            catch (DrdaException se)
            {
            }
            throw connectionState.exceptions.wrap(e);
        }
    }

    /**
     * Reads long data replies from the separate buffer.
     *
     * @param ds the data holder
     * @param useStream whether the data is read into the holder
     * @param mustRestore not used
     * @param bytes destination, if mode is byte; else null.
     * @param chars destination, if mode is char; else null.
     * @param firstDataOffset offset in the destination
     * @param segmentLength length to read
     * @return the value returned by the last read into the destination
     */
    public final int readLobBytes(DataHolder ds,
                                  boolean useStream,
                                  boolean mustRestore,
                                  byte[] bytes,
                                  char[] chars,
                                  int firstDataOffset,
                                  int segmentLength)
        throws SQLException
    {
        // Reads replies from primaryReader, created lazily, from its start; the regular reader is
        // kept in savedReader and is put back by the finally block on every exit. The loop runs
        // until processReply returns false or the buffer is empty. value holds the return of the
        // last readChars or readBytes, and stays 0 when no read into a destination happened.
        if (primaryReader == null)
            primaryReader = connectionState.createBuffer();
        savedReader = reader;
        reader = primaryReader;

        boolean goon = true;
        boolean isNull = false;
        int value = 0;
        try
        {
            reader.rewind();
            reader.markStart();

            do
            {
                int codePoint = reader.readCodePoint();

                int ddmLength = reader.dssLength; // either extended or normal ldLength

                switch (codePoint)
                {
                    case 5228:
                    {
                        // The same length rules as in fetchColumn apply: 32776 uses
                        // extendedLength, 32772 gives -1 for unknown length, and any other value
                        // is the object length less its 4-byte header.
                        int dataLength;
                        if (ddmLength == 32776)
                            dataLength = reader.extendedLength;
                        else if (ddmLength == 32772)
                            dataLength = -1;
                        else
                        {
                            // size of data
                            dataLength = ddmLength - 4;
                        }

                        // Only a VersionedColumn holder has a null indicator; 255 means null, and
                        // a known length drops by one.
                        if (ds instanceof VersionedColumn)
                        {
                            // read the null indicator
                            isNull = (reader.readByte()
                                    == 255);
                            if (dataLength != -1)
                                dataLength -= 1;
                        }

                        if (!isNull)
                        {
                            // useStream sends the data into the holder through readData; otherwise
                            // it goes to chars when the holder has a descriptor, else to bytes,
                            // starting at firstDataOffset.
                            if (useStream)
                            {
                                readData(ds, dataLength,cacheSize);
                            }
                            else
                            {
                                if (ds.getDescriptor() != null)
                                {
                                    value =
                                            readChars(chars,
                                                firstDataOffset,
                                                segmentLength,
                                                ddmLength == 32772,
                                                dataLength,
                                                ds.getDescriptor());
                                }
                                else
                                {
                                    value =
                                            readBytes(bytes,
                                                firstDataOffset,
                                                segmentLength,
                                                ddmLength == 32772);
                                }
                            }
                        }
                        break;
                    }

                    case 8547:
                        // Only byte 241 marks the holder as null; any other value leaves it as it
                        // is.
                        if (reader.readByte() == 241)
                        {
                            ds.setNull(true);
                        }
                        break;

                    case 8548:
                        // setNull2 becomes false only for byte 241, otherwise true.
                        ds.setNull2(reader.readByte() != 241);
                        break;

                    // This code point is passed over without reading any of its bytes.
                    case 8724:
                        break;

                    default:
                        goon = processReply(ddmLength, codePoint, implConn.warnings);
                        break;
                } // switch
            }
            while (goon && !reader.isEmpty());
            return value;
        }
        catch (DrdaException e)
        {
            throw connectionState.exceptions.wrap(e);
        }

        finally
        {
            reader = savedReader;
        }
    }

    /**
     * Requests a segment of long data and reads the reply.
     *
     * @param ds      The data holder
     * @param length  Length sent with the request
     * @param isLast  Is this the final chunk of the data
     * @throws DrdaException
     * @throws SQLException
     */
    public final void requestLobSegment(DataHolder ds, long length, boolean isLast)
        throws DrdaException, SQLException
    {
        // Built on the shared writer, like writeLobData but with the holder's bytes before the
        // one-byte value, which is always 3. The reply is then read into no destination, with
        // length narrowed to int as segmentLength.
        int dssLengthLocation = writer.beginDss(
                (short) 1, (short) 0, 1);
        int ddmLengthLocation = writer.beginDdm(
                (short) 8213);
        writer.writePackage(packageDescriptor, false, false);
        writer.writeShort(packageDescriptor.rawBytes.length +
                         4);
        writer.writeShort(8539);
        writer.writeBytes(packageDescriptor.rawBytes);

        // Length 12 is a 4-byte header plus 8 bytes, so getByteArray is expected to return 8
        // bytes.
        writer.writeShort(12);
        writer.writeShort(8527);
        writer.writeBytes(ds.getByteArray());
        writer.writeShort(5);
        writer.writeShort(8525);
        writer.writeByte((int)3);

        writer.writeShort(12);
        writer.writeShort(8526);
        writer.writeLong(length);

        // marker written only for the last chunk
        if (isLast)
        {
            writer.writeShort(5);
            writer.writeShort(8546);
            writer.writeByte(241);
        }

        // have to do NOD last
        writer.endDdm(ddmLengthLocation);
        writer.endDss(dssLengthLocation);

        try
        {
            // A SQLException from flush passes through; any other failure discards the buffer and
            // is wrapped, and the reply is read only after a successful flush.
            writer.flush();
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }
        catch (Exception e)
        {
            try
            {
                writer.discard();
            }
            catch (DrdaException se)
            {
            }
            throw connectionState.exceptions.wrap(e);
        }

        readLobBytes(ds, false, false, null, null, 0, (int) length);
    }

    /**
     * Asks for a chunk of long data and streams the reply into ds. useOffset sends length 0 with
     * value 2; otherwise length 2147483647 (Integer.MAX_VALUE) is sent with value 3. Every request
     * is marked as the last chunk. On failure in either step the shared writer is discarded, and a
     * DrdaException is wrapped.
     */
    public void fetchLobChunk(DataHolder ds,
                              long offset,
                              boolean useOffset,
                              boolean last)
        throws SQLException
    {
        try
        {
            long lengthToWrite = 0;

            if (useOffset)
            {
                lengthToWrite = 0L;
            }
            else
                lengthToWrite = 2147483647L;

            writeLobData(ds.getByteArray(),
                         lengthToWrite, useOffset, true);
        }
        catch (Exception e)
        {
            try
            {
                writer.discard();
            }
            catch (DrdaException se)
            {
            }

            if (e instanceof DrdaException)
                throw connectionState.exceptions.wrap(e);

            throw (SQLException) e;
        }

        try
        {
            // useStream true, so readData stores the chunk in ds; last arrives as mustRestore.
            readLobBytes(ds, true, last, null, null, 0, 0);
        }
        catch (Exception e)
        {
            try
            {
                writer.discard();
            }
            catch (DrdaException se)
            {
            }

            if (e instanceof DrdaException)
                throw connectionState.exceptions.wrap(e);

            throw (SQLException) e;
        }
    }


    /**
     * Writes the request for the next query block only while needsFlush is set; sent and the
     * active reader record that a reply is expected.
     */
    @Override
    public void afterParse(ReplyContext ctx) throws SQLException
    {
        try
        {
            if (!needsFlush) {return;}
            sent = true;

            reader.setActive(true);

            short requestSeq = 1;
            int dssLengthLocation;
            int ddmLengthLocation;

            // On an XA connection with an active transaction and commit-override support, a prefix
            // DSS goes first with sequence 1, and the post-increment gives the main request
            // sequence 2.
            if (implConn.xaConnection
                  && implConn.xaTransactionActive
                  && implConn.drdaConnection.supportsCommitOverride)
            {
                // prefix command sent ahead of the request on XA connections
                dssLengthLocation = writer.beginDss((short) 1, (short) 64, requestSeq++);
                ddmLengthLocation = writer.beginDdm(
                        (short) 4181);
                writer.writeShort(5);
                writer.writeShort(4487);
                writer.writeByte(9);
                writer.writeShort(8);
                writer.writeShort(6145);
                writer.writeInt(-1);
                writer.writeShort(8);
                writer.writeShort(6403);
                writer.writeInt(0);

                writer.endDdm(ddmLengthLocation);
                writer.endDss(dssLengthLocation);
            }

            dssLengthLocation = writer.beginDss((short) 1, (short) 0, requestSeq);
            ddmLengthLocation = writer.beginDdm(
                    (short) 8198);

            // A positioned request adds a one-byte value of 240 (length 5 is a 4-byte header plus
            // 1).
            if (positioned)
            {
                writer.writeShort(5);
                writer.writeShort(8524);
                writer.writeByte(240);
            }

            // A local request writes only the package name; otherwise the full package is written.
            if ( isLocal )
            {
                writer.writePackageName(packageDescriptor);
            }
            else
            {
                writer.writePackage(packageDescriptor, false, false);
            }
            
            writer.writeShort(8);
            writer.writeShort(8468);
            // Protocols before version 7 always send a block size of 32767. Later versions send
            // the connection's queryBlockSize and also the package's raw bytes with a length that
            // includes the 4-byte header.
            if (connectionState.protocolVersion < 7)
            {
                writer.writeInt(32767);
            }
            else
            {
               writer.writeInt(connectionState.implConn.queryBlockSize);
               writer.writeShort(packageDescriptor.rawBytes.length +
                         4);
               writer.writeShort(8539);
               writer.writeBytes(packageDescriptor.rawBytes);
            }

            writer.writeShort(6);
            writer.writeShort(8513);
            writer.writeShort(0);

            writer.endDdm(ddmLengthLocation);
            writer.endDss(dssLengthLocation);
        }
        catch (Exception e)
        {
            // On any failure the partly written request is discarded, so the writer holds no
            // half-built DSS.
            try
            {
                writer.discard();
            }
            catch (DrdaException se)
            {
            }
            if (e instanceof DrdaException)
                throw connectionState.exceptions.wrap(e);
            throw (SQLException) e;
        }
    }

    /**
     * Writes a descriptor group of three bytes per column after a 3-byte header whose first byte
     * is size * 3 + 3, so 4 columns give 15. A BLOB or CLOB locator column writes a type byte
     * followed by a short 4, and that type is recorded on the column as its DRDA type. The
     * nullable form uses the next higher type value. Any other column writes three zero bytes.
     */
    public final void writeParamDescriptors()
    throws DrdaException {
        int size = columns.length;
    
        writer.writeByte(size*3+3);
        writer.writeByte(0x76);
        writer.writeByte(0xD0);
    
        for (int i = 1; i <= size; i++) {
            ColumnDescriptor cd = columns[i-1];
    
            if (cd.isBlobLocator()) {
                if (cd.metadata.nullable) {
                    writer.writeByte(25);
                    writer.writeShort(4);
                    cd.setDrdaType(0x19);
                } else {
                    writer.writeByte(24);
                    writer.writeShort(4);
                    cd.setDrdaType(0x18);
                }
            } else {
                if (cd.isClobLocator())
                {
                    if (cd.metadata.nullable)
                    {
                        writer.writeByte((int) 27);
                        writer.writeShort((int) 4);
                        cd.setDrdaType(27);
                    }
                    else
                    {
                        writer.writeByte((int) 26);
                        writer.writeShort((int) 4);
                        cd.setDrdaType(26);
                    }
                }
                else
                {
                    writer.fillBytes((byte) 0, 3);
                }
            }

        }

        // A fixed trailer follows the column descriptors and is written the same way whatever the
        // columns are.
        writer.writeByte(0x02+0x07);
    
        writer.writeByte(0x71);
        writer.writeByte(0xE0);
        writer.writeByte(0x54);
        writer.writeByte(0);
        writer.writeByte(1);
    
        writer.writeByte(0xD0);
        writer.writeByte(0);
    
        writer.writeByte(1);
        writer.writeByte(6);
    
        writer.writeByte(0x71);
        writer.writeByte(0xF0);
        writer.writeByte(0xE0);
        writer.writeByte(0);
        writer.writeByte(0);
    }
    
    @Override
    public void reset() throws SQLException
    {
        // Holders are copied while columns still describe this cursor, before super.reset clears
        // the base state.
        if (hasLobColumns)
            materializeLobs();
        super.reset();
        closeRequested = false;
        pendingResume = false;
        if (pendingColumns != null)
            pendingColumns.clear();

        columnCount = -1;
        rowsFetched = 0;
        savedReader = null;
        // Dropping primaryReader makes the next long read create a new buffer.
        primaryReader = null;
        fetchStatus = -1;
    }

    @Override
    public void onReset(ConnectionEvent event)
    {
        try
        {
            // The listener method cannot throw, so a SQLException from reset is dropped and the
            // cursor state may be left partly reset.
            reset();
        }
        catch (SQLException e)
        {
            // ignore
        }
    }

    /**
     * Takes over another request's connection, buffers and column state. The flags are first set
     * to their defaults and several are then overwritten. As a result cursorReuse, needsFlush and
     * keepPending come from other, while queryState, pendingError, closeRequested, errorReceived,
     * continueFlag, sent and outputCount stay at their defaults. pendingColumns becomes the same
     * list object as other's, so clearing one clears both.
     */
    public void copyFrom(DrdaRequest other)
    {
        implConn = other.implConn;
        connectionState = other.connectionState;
        reader = other.reader;
        writer = other.writer;
        packageDescriptor = other.packageDescriptor;
        columns = other.columns;

        queryState = 0;
        needsFlush = false;
        keepPending = false;
        pendingError = null;
        closeRequested = false;
        errorReceived = false;
        continueFlag = false;
        sent = false;
        outputCount = 0;
        cursorReuse = true;
        hasLobColumns = other.hasLobColumns;
        statement = other.statement;
        columns = other.columns;
        parameterRow = other.parameterRow;
        cursorReuse = other.cursorReuse;
        needsFlush = other.needsFlush;
        serverSupportsFlag = other.serverSupportsFlag;
        isLocal = other.isLocal;
        keepPending = other.keepPending;
        pendingColumns = other.pendingColumns;

        setStreaming(other.isStreaming());
    }

    public boolean hasPendingRows()
    {
        // A null or empty pendingColumns both mean there is nothing pending.
        return ( pendingColumns != null )
            && ( pendingColumns.size() > 0 );
    }


   /*
    * Methods from ConnectionListener
    */

    @Override
    public void onCommit(ConnectionEvent event)
    {
        // propagate info from parent
        copyFrom((DrdaRequest) event);
    }

    /**
     * Like onCommit, the event must be a DrdaRequest or the cast throws ClassCastException.
     */
    @Override
    public void onRollback(ConnectionEvent event)
    {
        // propagate info from parent
        copyFrom((DrdaRequest) event);
    }

    /**
     * A close event leaves the cursor state unchanged.
     */
    @Override
    public void onClose(ConnectionEvent event)
    {
    }

    /**
     * Set through setCloseRequested; reset and copyFrom set it back to false.
     */
    protected boolean closeRequested = false;

    /**
     * Check if query close has been requested.
     *
     * @return true if query close has been requested
     */
    @Override
    public boolean isCloseRequested() {
        return closeRequested;
    }

    /**
     * Request query close.
     */
    @Override
    public void setCloseRequested(boolean closeRequested) {
        this.closeRequested = closeRequested;
    }

}
