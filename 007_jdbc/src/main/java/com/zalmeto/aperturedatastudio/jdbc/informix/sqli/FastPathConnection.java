package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

import com.zalmeto.aperturedatastudio.jdbc.informix.InformixImplStatement;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the server over the connection's channel: it writes the request's packets, each a short
 * token with its values, sends them, and reads the reply up to SQ_EOT.
 * <p>
 * Reply tokens read: SQ_DESCRIBE (int statement id, short column count, short input count), SQ_TUPLE
 * (int length, the row bytes, padded to even), SQ_DONE (short warnings, int rows, int row id, int
 * serial), SQ_ERR (short SQL code, short ISAM code, int offset, padded text), SQ_XACTSTAT (short event,
 * new level, old level), SQ_FPROUTINE (int routine handle). At SQ_EXFPROUTINE and SQ_LODATA the reply
 * stops, and the caller reads the values that follow.
 */
public abstract class FastPathConnection {
	private static String footprint = "$Revision$";

	protected ConnectionChannel comm;
	protected InformixImplStatement statement;
	protected PacketReader reader;
	protected PacketWriter writer;
	protected String sql;
	protected boolean isDone;
	protected boolean isAutoRelease = true;
	protected boolean transSupported;
	protected int numColumns;
	protected int numInputs;
	protected int statementId = -1;
	protected int tupleBufferSize = 4096;
	protected int rowCount;
	protected final List<byte[]> tuples = new ArrayList<>();
	int fastpathRoutineHandle = -1;
	short token;
	private short transactionLevel = -1;

	protected FastPathConnection(ConnectionChannel comm, InformixImplStatement statement) {
		this.comm = comm;
		this.statement = statement;
		this.reader = comm.getReader();
		this.writer = comm.getWriter();
	}

	/** Writes one packet of the request. */
	public void writePacket(int packetType) throws SQLException, ProtocolException {
		writer.writeShort(packetType);
		switch (packetType) {
		case SqliConstants.SQ_COMMAND:
		case SqliConstants.SQ_PREPARE:
			writer.writeShort(numInputs);
			comm.writePaddedString(sql);
			break;
		case SqliConstants.SQ_ID:
			writer.writeInt(statementId);
			break;
		case SqliConstants.SQ_BIND:
			Object[] values = statement.getParameters();
			writer.writeShort(values.length);
			for (Object value : values) {
				if (value == null) {
					writer.writeShort(SqliConstants.INF_SQLNULL);
				} else {
					writer.writeShort(SqliConstants.INF_SQLCHAR);
					comm.writePaddedString(value.toString());
				}
			}
			break;
		default:
			break;
		}
	}

	public void writeGetRoutine(String signature, boolean isProcedure) throws ProtocolException {
		writer.writeShort(SqliConstants.SQ_GETROUTINE);
		comm.writePaddedString(signature);
		writer.writeShort(isProcedure ? 1 : 0);
	}

	public void writeExecuteFastPath(int routineHandle, int parameterCount, boolean wantReturn) throws ProtocolException {
		writer.writeShort(SqliConstants.SQ_EXFPROUTINE);
		writer.writeInt(routineHandle);
		writer.writeShort(parameterCount);
		writer.writeShort(wantReturn ? 1 : 0);
	}

	/** Sends the request. */
	public void submitRequest() throws SQLException, ProtocolException {
		writer.flush();
	}

	/** Reads the reply; a server error is thrown once the reply has been read to its end. */
	public void processReply() throws SQLException, ProtocolException {
		boolean sawTuple = false;
		SQLException error = null;
		isDone = false;
		while (true) {
			token = reader.readShort();
			switch (token) {
			case SqliConstants.SQ_EOT:
				if (error != null)
					throw error;
				return;
			case SqliConstants.SQ_EXFPROUTINE:
			case SqliConstants.SQ_LODATA:
				return;
			case SqliConstants.SQ_DESCRIBE:
				statementId = reader.readInt();
				numColumns = reader.readShort();
				numInputs = reader.readShort();
				break;
			case SqliConstants.SQ_TUPLE:
				int length = reader.readInt();
				byte[] row = comm.readPaddedBytes(length);
				tuples.add(row);
				sawTuple = true;
				break;
			case SqliConstants.SQ_DONE:
				reader.readShort();
				rowCount = reader.readInt();
				reader.readInt();
				reader.readInt();
				isDone = !sawTuple;
				break;
			case SqliConstants.SQ_ERR:
				short sqlCode = reader.readShort();
				reader.readShort();
				reader.readInt();
				String text = comm.readPaddedString();
				error = comm.exceptions.createException(sqlCode, new String[] { text }, "HY000", sqlCode);
				break;
			case SqliConstants.SQ_XACTSTAT:
				reader.readShort();
				transactionLevel = reader.readShort();
				reader.readShort();
				break;
			case SqliConstants.SQ_FPROUTINE:
				fastpathRoutineHandle = reader.readInt();
				break;
			default:
				throw new ProtocolException("Unexpected reply token " + token);
			}
		}
	}

	/** Passes a transaction level reported by the last reply on to the connection. */
	protected void handleTransactionChange() {
		if (transactionLevel >= 0)
			comm.getConnection().inTransaction = transactionLevel > 0;
		transactionLevel = -1;
	}

	public int getNumberOfColumns() {
		return numColumns;
	}

	/** Runs the prepared statement; it is released afterwards unless isAutoRelease is off. */
	public void executePrepared() throws SQLException {
		try {
			comm.outBuffer.reset();
			writePacket(SqliConstants.SQ_ID);
			if (numInputs > 0)
				writePacket(SqliConstants.SQ_BIND);
			writePacket(SqliConstants.SQ_EXECUTE);
			if (isAutoRelease)
				writePacket(SqliConstants.SQ_RELEASE);
			writePacket(SqliConstants.SQ_EOT);
			submitRequest();
			processReply();
			handleTransactionChange();
		} catch (ProtocolException e) {
			throw comm.exceptions.fromProtocolException(e);
		}
	}

	/** Closes the statement's cursor on the server. */
	public void closeCursor() throws SQLException {
		try {
			comm.outBuffer.reset();
			writePacket(SqliConstants.SQ_ID);
			writePacket(SqliConstants.SQ_CLOSE);
			writePacket(SqliConstants.SQ_EOT);
			submitRequest();
			processReply();
		} catch (ProtocolException e) {
			throw comm.exceptions.fromProtocolException(e);
		}
	}
}
