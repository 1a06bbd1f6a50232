/*
 * Writes the execute request for a query and reads the replies that come back. writeExecute builds
 * one DSS with the package, block size and options. It can be preceded by an XA prefix and
 * followed by a chained DSS with parameter descriptors and values. processReply handles the
 * descriptor, a returned parameter value and end-of-data, and passes other code points to
 * DrdaRequest.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplResultSet;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * Writes a query request and processes its replies.
 */
public class WriteExecuteCommand extends DrdaRequest
{
   private static String footprint = "$Revision$";
    /**
     * True until the first descriptor object (9242) has been read; later ones are skipped unless
     * the connection asks for them always to be read.
     */
    public boolean firstExecution;

    /**
     * The constructor always replaces the -1 default with the connection's setting, which is
     * passed unchanged to readData for parameter values.
     */
    int longDataCacheSize = -1;

    // constructor
    public WriteExecuteCommand(DB2ImplConnection implConn, DrdaConnection connectionState, DrdaBuffer reader, DrdaWriter writer, PackageIdentifier packageDescriptor, boolean cursorReuse)
    {
        super(implConn, connectionState, reader, writer, packageDescriptor, cursorReuse);
        firstExecution = true;

        longDataCacheSize = implConn.longDataCacheSize;
    }

    // write
    public void writeExecute(ReplyContext ctx, boolean cursorDeclare, short requestSeq) throws SQLException
    {
        try
        {
            // begin writing chain
            short seq = requestSeq;
            int dssLengthLocation;
            int ddmLengthLocation;

            // The XA prefix is written only when this request starts the chain at sequence 1;
            // seq++ then gives the main request sequence 2.
            if ( seq == 1
              && implConn.xaConnection
              && implConn.xaTransactionActive
              && implConn.drdaConnection.supportsCommitOverride
               )
            {
                // prefix command sent ahead of the request on XA connections
                dssLengthLocation = writer.beginDss((short) 1, (short) 64, seq++);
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

            // the request is chained when parameter data follows it
            if ( parameterRow != null
              && lastIndex != 0
               )
	    {
                dssLengthLocation = writer.beginDss((short) 1, (short) 80, seq);
	    }
	    else
	    {
                dssLengthLocation = writer.beginDss((short) 1, (short) 0, seq);
            }
            ddmLengthLocation = writer.beginDdm(
                    (short) 8204);

            writer.writePackage(packageDescriptor, false, false);
            
            // A positioned request adds a one-byte flag and start and end positions; each length
            // 12 is a 4-byte header plus an 8-byte long.
            if (positioned)
            {
                writer.writeShort(5);
                writer.writeShort(8523);
                writer.writeByte(241);
                writer.writeShort(12);
                writer.writeShort(8502);
                writer.writeLong(positionStart);
                writer.writeShort(12);
                writer.writeShort(8503);
                writer.writeLong(positionEnd);
            }

            writer.writeShort(8);
            writer.writeShort(8468);
            
            // Before version 7 the block size is fixed at 32767. From version 7 the 8541 option is
            // always sent on a non-XA connection, but on an XA connection only when
            // allowImplicitResultSetCloseForXA is set.
            if (connectionState.protocolVersion < 7)
                writer.writeInt(32767);
            else
            {
                writer.writeInt(connectionState.implConn.queryBlockSize);

                if (implConn.xaConnection)
                {
                    if (implConn.allowImplicitResultSetCloseForXA)
                    {
                        writer.writeShort(5);
                        writer.writeShort(8541);
                        writer.writeByte(1);
                    }
                }
                else
                {
                    writer.writeShort(5);
                    writer.writeShort(8541);
                    writer.writeByte(1);
                }
            }

            writer.writeShort(6);
            writer.writeShort(8513);
            writer.writeShort(0);

            writer.endDdm(ddmLengthLocation);
            writer.endDss(dssLengthLocation);

            if (parameterRow != null && lastIndex != 0)
            {
                // parameter descriptor and data follow in their own DSS
                int continuation;
                // The parameter DSS reuses the main request's sequence number; its type is 4 when
                // the server supports batches, otherwise 3.
                if(connectionState.supportsBatch)
                   continuation=4;
                else
                   continuation=3;

                dssLengthLocation =
                     writer.beginDss((short) continuation, (short) 0, seq);
                // The descriptors (written by writeExecuteParameters) and the row values are
                // nested in one outer object and closed in reverse order, innermost first.
                int dataLengthLocation = writer.beginDdm(
                        (short) 9234);
                ddmLengthLocation = writer.beginDdm(
                        (short) 16);
                writeExecuteParameters();
                writer.endDdm(ddmLengthLocation);
                ddmLengthLocation = writer.beginDdm(
                        (short) 5242);
                writeRowValues();
                writer.endDdm(ddmLengthLocation);
                writer.endDdm(dataLengthLocation);

                if (connectionState.supportsBatch)
                    writer.endDss(dssLengthLocation);
                else
                    writer.endDss(dssLengthLocation);

            }

        }
        catch (Exception e)
        {
            // The partly written chain is discarded; a failing discard is ignored, so the original
            // exception is the one reported.
            try {writer.discard();} catch (DrdaException se) {}
            // method is declared to throw only SQLExceptions, so have to
            // wrap other exceptions
            if (e instanceof DrdaException)
                throw connectionState.exceptions.wrap(e);
            throw (SQLException) e;
        }
    }

    /**
     * Process a reply data stream.
     *
     * @param length length of DSS
     * @param codePoint reply code point
     * @param ctx reply context
     * @return false if processing should stop
     */
    @Override
    public boolean processReply(int length, int codePoint, ReplyContext ctx) throws SQLException
    {
        try
        {
            boolean more = true;
            ColumnDescriptor ud;
            int dataLength;

            switch (codePoint)
            {

                // After the first execution the descriptor is skipped (length less the 4-byte
                // header) unless the connection always wants it read.
                case 9242:
                    if (!firstExecution && !connectionState.alwaysReadDescriptor())
                    {
                        reader.skipBytes(length - 4);
                        break;
                    }
                    readColumnOptions(length, false);
                    firstExecution = false;
                    break;

                case 5228:
                    // parameter value
                    ud = columns[0];
                    dataLength = 0;
                    if (length == 32776)
                        dataLength = reader.extendedLength;
                    else
                        dataLength = length - 4;
                    if (connectionState.protocolVersion >= 7)
                    {
                        // From protocol version 7 a one-byte indicator comes first; it is read
                        // without being checked, and the data length drops by one.
                        reader.readByte(); // Skip indicator
                        dataLength -= 1;  
                    }
                    readData(ud.holder, dataLength, longDataCacheSize);
                    more = false;
                    break;

                case 8469:
                    reader.readShort();
                    break;

                // resultSetIndex counts from 1, so index 1 updates resultSets[0]. Byte 240 sets
                // fetchStatus 2, any other byte 1, and a null entry is passed over. With no result
                // sets the byte is still read so that the buffer stays aligned.
                case 8479:
                    if (resultSets != null)
                    {
                        DB2ImplResultSet rs = resultSets[resultSetIndex - 1];
                        if (reader.readByte() == 240)
                        {
                            if (rs != null)
                                rs.cursor.fetchStatus = 2;
                        }
                        else
                        {
                            if (rs != null)
                                rs.cursor.fetchStatus = 1;
                        }
                    }
                    else
                        reader.readByte();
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
}
