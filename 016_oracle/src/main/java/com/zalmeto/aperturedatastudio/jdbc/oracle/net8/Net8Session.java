/*
 * Frames outgoing messages into one data packet per operation, reads replies through a
 * PacketReader, and handles type 12 marker packets, turning every ConversionException into
 * SQLException. sendMessage opens the packet only for the first message after construction or
 * after endOperation or finishOperation. In that header it also writes any cursor ids queued by
 * addCursor, then empties the queue. receiveResponse notifies the session and drains when a reply
 * is a type 12 marker. sendBreakSignal sets the session's breakSent flag and drainResponse clears
 * it. The short methods at the end forward to sendMessage, endOperation or the writer.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.OracleImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;
import java.util.ArrayList;

// the Net8Session class is Net8 message dispatcher

public class Net8Session {
    private static String footprint = "$Revision$";
    protected Net8Connection session;
    public PacketReader reader;
    public PacketWriter writer;
    /** The reader and writer again, under the names the LOB code uses. */
    public PacketReader input;
    public PacketWriter output;
    /**
     * True between the first sendMessage of an operation and the flush in endOperation or
     * finishOperation; flush alone leaves it set, so later messages join the open packet without a
     * new header.
     */
    private boolean headerSent = false;
    protected int responseCode;
    protected int responseStatus;
    public boolean endOfFetch = false;
    /**
     * Cursor ids queued by addCursor; written and emptied by the next sendMessage that opens a
     * packet.
     */
    ArrayList<Short> cursorIds = new ArrayList<Short>();

    /**
     * Only queues the id: nothing is sent until the next operation's first message, and duplicates
     * are kept.
     */
    public void addCursor(short cursorId) {
        cursorIds.add(cursorId);
    }

    public Net8Session(Net8Connection session) {
        this.session = session;
        headerSent = false;
        reader = this.session.getReader();
        writer = this.session.getWriter();
        input = reader;
        output = writer;
    }

    public void sendMessage(Message message) throws SQLException {
        try {
            if (!headerSent) {
                session.startPacket(6);
                
                writer.writeFlags(2);

                // queued cursor ids are written twice ahead of the first message
                int size = cursorIds.size();
                // With ids 5 and 9 queued, each of the two blocks is four fixed bytes, the short
                // 2, then the shorts 5 and 9; with an empty queue no block is written.
                if (size != 0) {
                    writer.writeByte((byte) 17);
                    writer.writeByte((byte) 120);
                    writer.writeByte((byte) 0);
                    writer.writeByte((byte) 1);
                    writer.writeShort((short) size);
                    
                    for (int i = 0; i < size; i++) {
                        writer.writeShort(cursorIds.get(i));
                    }

                    writer.writeByte((byte) 17);
                    writer.writeByte((byte) 105);
                    writer.writeByte((byte) 0);
                    writer.writeByte((byte) 1);
                    writer.writeShort((short) size);
                    
                    for (int i = 0; i < size; i++) {
                        writer.writeShort(cursorIds.get(i));
                    }

                    // Cleared only after both blocks are written, so each queued id goes out with
                    // one packet.
                    cursorIds.clear();
                }

                headerSent = true;
            }
            
            writer.writeByte((byte) message.messageType);
            
            // Types 3 and 17 must be CursorMessage instances or the cast fails; only the low 8
            // bits of cursorId are written, so 300 goes out as 44.
            if (message.messageType == 3 || message.messageType == 17) {
                writer.writeByte((byte) ((CursorMessage) message).cursorId);
                writer.writeSequence();
            }

            message.write(writer);
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

    /**
     * Sends any pending call, flushes, and clears headerSent so the next sendMessage opens a new
     * packet.
     */
    public void endOperation() throws SQLException {
        try {
            if(session.implConn.pendingCall) {
                session.implConn.sendPendingCall();
            }
            writer.flush();
            headerSent = false;
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

    /**
     * When no call is pending, runs the pending action and clears its flag; when a call is
     * pending, the action is not run here.
     */
    public void finishOperation() throws SQLException {
        try {
            if (session.implConn.pendingCall) {
                session.implConn.sendPendingCall();
            } else if (session.implConn.pendingAction) {
                session.implConn.runPendingAction();
                session.implConn.pendingAction = false;
            }
            writer.flush();
            headerSent = false;
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

    public void receiveResponse() throws SQLException {
        try {
            reader.readPacket();

            if (reader.getPacketType() == 12) {
                // onMarker is called before drainResponse starts reading the marker.
                session.onMarker();
                drainResponse(writer);
            }

            responseCode = reader.readByte();
            responseStatus = reader.readByte();
            endOfFetch = responseStatus == 64;
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

    public void drainResponse(PacketWriter packetWriter) throws SQLException {
        try {
            // Keeps the reset to at most one per call, however many type 12 packets arrive in a
            // row.
            boolean cursorReset = false;
            session.breakSent = false;

            // Loops while the current packet is type 12, so it returns with the reader on the
            // first packet of another type.
            while (reader.getPacketType() == 12) {
                int retValue = readStatus();

                // Status 0 sends the reset and reads packets until one reports status 1; status 1
                // sends the reset only; any other value sends nothing.
                if (retValue == 0) {
                    if (!cursorReset) {
                        sendCursorReset(packetWriter);
                        cursorReset = true;
                    }
                    while (retValue != 1) {
                        reader.readNextPacket();
                        retValue = readStatus();
                    }
                } else if (retValue == 1) {
                    if (!cursorReset) {
                        sendCursorReset(packetWriter);
                        cursorReset = true;
                    }
                }

                // Each pass ends by reading the next packet, whose type the loop condition then
                // checks.
                reader.readNextPacket();
            }
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }
    
    /**
     * Sends a type 12 packet with bytes 1, 0, 2 at once; readStatus returns 1 for this byte
     * pattern.
     */
    private void sendCursorReset(PacketWriter packetWriter) throws ConversionException {
        packetWriter.beginPacket(12);
        packetWriter.writeByte((byte) 1);
        packetWriter.writeByte((byte) 0);
        packetWriter.writeByte((byte) 2);
        packetWriter.sendPacket();        
    }

    /**
     * With flag 0x400 set, urgent byte 33 goes on the socket and a marker packet follows unless
     * flag 0x800 is also set; without 0x400 only the marker packet is sent. Any exception from the
     * urgent send is ignored, and breakSent is set in every case.
     */
    public void sendBreakSignal(OracleImplConnection connection) throws ConversionException {
        if ((connection.flags & 0x400) == 1024) {
            try {
                session.socket.sendUrgentData(33);
            } catch (Exception e) {
            }

            if ((connection.flags & 0x800) != 2048) {
                writer.beginPacket(12);
                writer.writeByte((byte) 1);
                writer.writeByte((byte) 0);
                writer.writeByte((byte) 1);
                writer.sendPacket();
            }
        } else {
            // The marker carries bytes 1, 0, 1, differing from the reset only in its last byte.
            writer.beginPacket(12);
            writer.writeByte((byte) 1);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 1);
            writer.sendPacket();
        }

        session.breakSent = true;
    }

    /**
     * Writes a new type 6 packet holding bytes 0, 0, 19; this method itself does not flush it.
     */
    public void sendClose() throws SQLException {
        try {
            writer.beginPacket(6);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 0);
            writer.writeByte((byte) 19);
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }
    
    // a first byte of 1 becomes 1 or 0 depending on whether the third byte is 2
    private int readStatus() throws ConversionException, SQLException {
        // Always reads two bytes and reads a third only when the first is 1: 1,0,2 gives 1, 1,0,7
        // gives 0, and 3,0 gives 3 with only two bytes consumed.
        byte retValue = reader.readByte();
        reader.readByte();

        if (retValue == 1) {
            if (reader.readByte() == 2) {
                retValue = 1;
            } else {
                retValue = 0;
            }
        }

        return retValue;
    }

    /**
     * Returns the next byte as the row count. On state HY008 it drains, skips two bytes and calls
     * itself again, recursing once per such exception; any other SQLException propagates.
     */
    public int readRowCount() throws SQLException {
        try {
            return reader.readByte();
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("HY008")) {
                drainResponse(writer);
                
                try {
                    reader.readByte();
                    reader.readByte();
                    return readRowCount();
                } catch (ConversionException conversionException) {
                    throw session.exceptions.toSQLException(conversionException);
                }
            }
            
            throw e;
        }
    }


    /**
     * Lets the message parse its own reply. On state HY008 it drains, skips two bytes and returns
     * without rethrowing; any other SQLException propagates.
     */
    public void receiveMessage(Message message) throws SQLException {
        try {
            message.read(reader);
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("HY008")) {
                drainResponse(writer);
                
                try {
                    reader.readByte();
                    reader.readByte();
                } catch (ConversionException conversionException) {
                    throw session.exceptions.toSQLException(conversionException);
                }
            } else {
                throw e;
            }
        }
    }

    // The LOB code's names for sending a message, ending the operation and flushing.
    public void sendRequest(Net8Request request) throws SQLException {
        sendMessage(request);
    }

    /**
     * addRequest and write behave exactly like sendRequest; after the first message, each call
     * appends to the open packet.
     */
    public void addRequest(Net8Request request) throws SQLException {
        sendMessage(request);
    }

    public void write(Net8Request request) throws SQLException {
        sendMessage(request);
    }

    public void sendCall(Net8ParameterCall call) throws SQLException {
        sendMessage(call);
    }

    public void addParameterCall(Net8ParameterCall call) throws SQLException {
        sendMessage(call);
    }

    /**
     * endMessage, completeMessage and send all end the operation through endOperation.
     */
    public void endMessage() throws SQLException {
        endOperation();
    }

    public void completeMessage() throws SQLException {
        endOperation();
    }

    public void send() throws SQLException {
        endOperation();
    }

    /**
     * Flushes without clearing headerSent, so a later sendMessage continues the same operation
     * without writing a new packet header.
     */
    public void flush() throws SQLException {
        try {
            writer.flush();
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }
}
