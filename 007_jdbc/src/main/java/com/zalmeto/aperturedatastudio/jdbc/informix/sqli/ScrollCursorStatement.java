/*
 * Drives a named server-side cursor over the SQLI protocol: each operation clears the shared
 * output buffer, writes packets ending in SQ_EOT, sends them and reads the reply with
 * processReply. prepareCursor or executeCursor names and opens the cursor, absolute, last and
 * previous fetch from it with SQ_SFETCH requests, and closeCursor closes it. cursorName is the
 * shared state: SQ_CURNAM packets carry it, and null marks the cursor as closed.
 */
package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

import com.zalmeto.aperturedatastudio.jdbc.informix.InformixImplStatement;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;

import java.sql.SQLException;

/**
 * Statement over a scrollable server-side cursor.
 */
public class ScrollCursorStatement extends FastPathConnection {

	private static String footprint = "$Revision$";

	/**
	 * Null until a cursor is named, and reset to null by closeCursor, which then skips any further
	 * close request.
	 */
	protected String cursorName = null;

	private int cursorMode;

	private int fetchMode;

	public ScrollCursorStatement(ConnectionChannel newComm,InformixImplStatement statement, String query, int mode, int fetchMode) {
	    super(newComm,statement);
		sql = query;
		cursorMode = mode;
		this.fetchMode = fetchMode;
	}

	public void prepareCursor() throws SQLException {
		try {
			// Each prepare takes a fresh name from the connection's counter. The name must be set
			// before writePacket(SQ_CURNAM) writes it.
			cursorName = "_ifx_" + comm.getConnection().getNextCursorId();
			comm.outBuffer.reset();
			writePacket(SqliConstants.SQ_ID);
			writePacket(SqliConstants.SQ_CURNAM);
			// The bind packet is only sent when the statement has input parameters.
			if (numInputs > 0)
				writePacket(SqliConstants.SQ_BIND);
			writePacket(SqliConstants.SQ_OPEN);
			writePacket(SqliConstants.SQ_EOT);
			writer.flush();
			processReply();
		}
		catch (ProtocolException e) {
			throw comm.exceptions.fromProtocolException(e);
		}
	}

	/**
	 * Sends the command with a describe request first, then opens a held cursor only if the reply
	 * reports result columns; otherwise the statement is simply executed.
	 */
	public void executeCursor() throws SQLException {
		try {
			comm.outBuffer.reset();
			writePacket(SqliConstants.SQ_COMMAND);
			writePacket(SqliConstants.SQ_NDESCRIBE);
			writePacket(SqliConstants.SQ_WANTDONE);
			writePacket(SqliConstants.SQ_EOT);
			submitRequest();
			processReply();
			if (getNumberOfColumns() > 0) {
				// A fresh name is needed here too, because SQ_CURNAM writes cursorName.
				cursorName = "_ifx_" + comm.getConnection().getNextCursorId();
				writePacket(SqliConstants.SQ_ID);
				writePacket(SqliConstants.SQ_CURNAM);
				writePacket(SqliConstants.SQ_HOLD);
				writePacket(SqliConstants.SQ_OPEN);
				writePacket(SqliConstants.SQ_EOT);
				writer.flush();
				processReply();
			}
			else {
				writePacket(SqliConstants.SQ_EXECUTE);
				writePacket(SqliConstants.SQ_EOT);
				writer.flush();
				processReply();
			}
		}
		catch (ProtocolException e) {
			throw comm.exceptions.fromProtocolException(e);
		}
	}

	/**
	 * Returns at once when no cursor name is set, so calling it twice sends only one close
	 * request.
	 */
	@Override
	public void closeCursor() throws SQLException {
	    
	    /*
	     * nothing to do if the cursor is already closed.
	     */
	    if (cursorName==null)
	        return;

		try {

			comm.outBuffer.reset();
			writePacket(SqliConstants.SQ_ID);
			writePacket(SqliConstants.SQ_CLOSE);
			writePacket(SqliConstants.SQ_EOT);
			writer.flush();
			processReply();
			cursorName = null;
		}
		catch(ProtocolException e) {
			throw comm.exceptions.fromProtocolException(e);
		}
		
		cursorName = null;
	}

	/**
	 * Only SQ_CURNAM is handled here; every other packet type goes to the superclass.
	 */
	@Override
	public void writePacket(int packetType) throws SQLException, ProtocolException {
		switch (packetType) {
		case SqliConstants.SQ_CURNAM:
			// packet type followed by the padded cursor name
			writer.writeShort(packetType);
			// When writeString reports an odd count, such as 7 for the name _ifx_12, one pad byte
			// follows to keep the packet even.
			comm.writePaddedString(cursorName);
			break;
		default:
			super.writePacket(packetType);
			break;
		}
	}

	/**
	 * Each scroll fetch writes SQ_SFETCH, a mode short (6 here, 4 for last, 2 for previous), a row
	 * int and tupleBufferSize.
	 */
	public boolean absolute(int row) throws SQLException, ProtocolException {
		// Cleared first so the returned value depends only on this fetch's reply.
		isDone = false;
		comm.outBuffer.reset();
		writer.writeShort(SqliConstants.SQ_SFETCH);
		writer.writeShort(6);
		writer.writeInt(row);
		writer.writeShort(tupleBufferSize);
		writePacket(SqliConstants.SQ_EOT);
		submitRequest();
		processReply();
		return (!isDone);
	}

	public boolean last() throws SQLException, ProtocolException {
		isDone = false;
		comm.outBuffer.reset();
		writer.writeShort(SqliConstants.SQ_SFETCH);
		writer.writeShort(4);
		writer.writeInt(0);
		writer.writeShort(tupleBufferSize);
		writePacket(SqliConstants.SQ_EOT);
		submitRequest();
		processReply();
		return (!isDone);
	}

	public boolean previous() throws SQLException, ProtocolException {
		isDone = false;
		comm.outBuffer.reset();
		writer.writeShort(SqliConstants.SQ_SFETCH);
		writer.writeShort(2);
		writer.writeInt(1);
		writer.writeShort(tupleBufferSize);
		writePacket(SqliConstants.SQ_EOT);
		submitRequest();
		processReply();
		return (!isDone);
	}
}
