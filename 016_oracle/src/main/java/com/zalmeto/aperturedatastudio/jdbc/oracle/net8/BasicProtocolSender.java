/*
 * Frames outgoing messages into one data packet per operation and reads replies back through a
 * ResponseReader, turning every ConversionException into SQLException. sendMessage writes the
 * packet header only for the first message after construction or after endOperation or
 * finishOperation. Those two methods flush and clear headerSent, so callers send one or more
 * messages and then end the operation before a new packet starts. receiveResponse reads the two
 * leading reply bytes, first draining when the reply arrives as packet type 12. readRowCount and
 * receiveMessage recover from SQL state HY008 by draining the same way.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.io.IOException;
import java.sql.SQLException;

public class BasicProtocolSender {
    private static String footprint = "$Revision$";
    protected Net8Connection session;
    public ResponseReader reader;
    public PacketWriter writer;
    /**
     * True between the first sendMessage of an operation and the flush that ends it; endOperation
     * and finishOperation reset it.
     */
    private boolean headerSent = false;
    protected int responseCode;
    protected int responseStatus;
    /**
     * Set by receiveResponse: true only when the status byte equals 64.
     */
    public boolean endOfFetch = false;

    public BasicProtocolSender(Net8Connection session, ResponseReader reader) {
        this.session = session;
        headerSent = false;
        this.reader = reader;
        writer = this.session.getWriter();
    }

    public void sendMessage(Message message) throws SQLException {
        try {
            // Only the first message of an operation opens the packet; later messages are appended
            // to the same one.
            if (!headerSent) {
                session.startPacket(6);
                writer.writeFlags(2);
                headerSent = true;
            }
            
            writer.writeByte((byte) message.messageType);
            
            // Types 3 and 17 must be CursorMessage instances or the cast fails; only the low 8
            // bits of cursorId are written, so a cursorId of 300 goes out as 44.
            if (message.messageType == 3 || message.messageType == 17) {
                writer.writeByte((byte) ((CursorMessage) message).cursorId);
                writer.writeSequence();
            }

            // The message writes its own body after the type byte and any cursor prefix.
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
     * Unlike endOperation, runs the pending action and clears its flag when no call is pending;
     * when a call is pending, the action is not run here.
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
            reader.receive();

            // A type 12 reply is drained first, so the two reply bytes below are read from the
            // packet that follows it.
            if (reader.packetType() == 12) {
                drainResponse(writer);
            }

            responseCode = reader.nextByte();
            responseStatus = reader.nextByte();
            endOfFetch = responseStatus == 64;
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

    public void drainResponse(PacketWriter packetWriter) throws SQLException {
        try {
            // Clears the session's breakSent flag before any status is read.
            session.breakSent = false;
            int retValue;

            retValue = readStatus();

            // Status 0 writes the reset and then reads packets until one reports status 1; status
            // 1 writes the reset only; any other value writes nothing.
            if (retValue == 0) {
                writeCursorReset(packetWriter);
                while (retValue != 1) {
                    reader.receiveNext();
                    retValue = readStatus();
                }
            } else if (retValue == 1) {
                writeCursorReset(packetWriter);
            }

            // In every case one more packet is read, leaving the reader on the packet after the
            // last status packet.
            reader.receiveNext();
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

    // the same reset packet, with its length in a 2-byte or a 4-byte header field
    private void writeCursorReset(PacketWriter packetWriter) throws ConversionException {
        try {
            if (session.shortLengthHeader) {
                packetWriter.outputStream.write(new byte[] { 0, 11, 0, 0, 12, 0, 0, 0, 1, 0, 2 });
            } else {
                packetWriter.outputStream.write(new byte[] { 0, 0, 0, 11, 12, 0, 0, 0, 1, 0, 2 });
            }
        } catch (IOException ioException) {
            // The reset bypasses the writer's packet methods and goes straight to its output
            // stream; an IOException becomes ConversionException 1018, which the callers turn into
            // SQLException.
            throw new ConversionException(1018, ioException.getMessage());
        }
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
        byte retValue = reader.nextByte();
        reader.nextByte();

        if (retValue == 1) {
            if (reader.nextByte() == 2) {
                retValue = 1;
            } else {
                retValue = 0;
            }
        }

        return retValue;
    }

    /**
     * Returns the next reply byte as the row count. On an SQLException with state HY008 it drains
     * the reply, skips two bytes and calls itself again, recursing once per such exception; any
     * other SQLException propagates.
     */
    public int readRowCount() throws SQLException {
        try {
            return reader.nextByte();
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("HY008")) {
                drainResponse(writer);
                
                try {
                    reader.nextByte();
                    reader.nextByte();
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
            message.readResponse(reader);
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("HY008")) {
                drainResponse(writer);
                
                try {
                    reader.nextByte();
                    reader.nextByte();
                } catch (ConversionException conversionException) {
                    throw session.exceptions.toSQLException(conversionException);
                }
            } else {
                throw e;
            }
        }
    }
}
