package com.zalmeto.aperturedatastudio.jdbc.informix.sqli;

import com.zalmeto.aperturedatastudio.jdbc.informix.InformixImplStatement;
import com.zalmeto.aperturedatastudio.jdbc.informix.base.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.informix.util.ProtocolException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the server over the connection's channel: it writes the request's packets, each a short
 * token with its values, sends them, and reads the reply up to SQ_EOT.
 * <p>
 * Reply tokens read: SQ_DESCRIBE (int statement id, short column count, short input count, then each
 * column's short type, int length and padded name), SQ_TUPLE (int length, the row bytes, padded to
 * even), SQ_DONE (short warnings, int rows, int row id: for a fetch the cursor position of the row,
 * int serial), SQ_ERR (short SQL code, short ISAM code, int offset, padded text), SQ_XACTSTAT (short event,
 * new level, old level), SQ_FPROUTINE (int routine handle). At SQ_EXFPROUTINE and SQ_LODATA the reply
 * stops, and the caller reads the values that follow.
 * <p>
 * Values, bound (SQ_BIND: each after its short type) and in a row (each after a short null indicator,
 * -1 for null), go as: SMALLINT a short, INTEGER an int, INT8 a long, FLOAT a double, SMALLFLOAT a
 * float, DATE an int of days since 1899-12-31, BOOLEAN a short, BYTE an int count and the bytes, the
 * others (CHAR, VARCHAR, DECIMAL, DATETIME...) as text, a short count and the bytes; text and bytes are
 * padded to an even length.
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
	protected int rowId;
	protected final List<byte[]> tuples = new ArrayList<>();
	protected final List<ColumnInfo> columns = new ArrayList<>();
	static final LocalDate DAY_ZERO = LocalDate.of(1899, 12, 31);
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
			for (Object value : values)
				writeValue(value);
			break;
		default:
			break;
		}
	}

	/** Writes a bound value after its type. */
	private void writeValue(Object value) throws ProtocolException {
		if (value == null) {
			writer.writeShort(SqliConstants.INF_SQLNULL);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			writer.writeShort(SqliConstants.INF_SQLINT);
			writer.writeInt(((Number) value).intValue());
		} else if (value instanceof Long || value instanceof Double || value instanceof Float) {
			boolean whole = value instanceof Long;
			long bits = whole ? (Long) value : Double.doubleToLongBits(((Number) value).doubleValue());
			writer.writeShort(whole ? SqliConstants.INF_SQLINT8 : SqliConstants.INF_SQLFLOAT);
			writer.writeInt((int) (bits >> 32));
			writer.writeInt((int) bits);
		} else if (value instanceof Boolean) {
			writer.writeShort(SqliConstants.INF_SQLBOOL);
			writer.writeShort((Boolean) value ? 1 : 0);
		} else if (value instanceof Date) {
			writer.writeShort(SqliConstants.INF_SQLDATE);
			writer.writeInt((int) ChronoUnit.DAYS.between(DAY_ZERO, ((Date) value).toLocalDate()));
		} else if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			writer.writeShort(SqliConstants.INF_SQLBYTES);
			writer.writeInt(bytes.length);
			writer.writeBytes(bytes);
			if (bytes.length % 2 == 1)
				writer.writePadByte(0);
		} else {
			writer.writeShort(value instanceof BigDecimal ? SqliConstants.INF_SQLDECIMAL
					: value instanceof java.util.Date ? SqliConstants.INF_SQLDTIME : SqliConstants.INF_SQLCHAR);
			comm.writePaddedString(value.toString());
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
		tuples.clear();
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
				columns.clear();
				for (int i = 0; i < numColumns; i++) {
					short type = reader.readShort();
					int length = reader.readInt();
					ColumnInfo column = new ColumnInfo(jdbcType(type, length));
					column.serverType = type;
					column.length = length;
					column.columnName = comm.readPaddedString();
					columns.add(column);
				}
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
				rowId = reader.readInt();
				reader.readInt();
				isDone = !sawTuple;
				break;
			case SqliConstants.SQ_ERR:
				short sqlCode = reader.readShort();
				reader.readShort();
				reader.readInt();
				String text = comm.readPaddedString();
				error = comm.exceptions.serverException(sqlCode, text, "HY000");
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

	public int getNumberOfInputs() {
		return numInputs;
	}

	/** The rows the last reply's SQ_DONE counted. */
	public int getRowCount() {
		return rowCount;
	}

	/** The cursor position of the row the last fetch read. */
	public int getRowId() {
		return rowId;
	}

	public List<ColumnInfo> getColumns() {
		return columns;
	}

	/** The JDBC type of a column of the server's type and length. */
	static int jdbcType(int serverType, int length) {
		switch (serverType) {
		case SqliConstants.INF_SQLCHAR: return Types.CHAR;
		case SqliConstants.INF_SQLNCHAR: return Types.NCHAR;
		case SqliConstants.INF_SQLNVCHAR: return Types.NVARCHAR;
		case SqliConstants.INF_SQLTEXT: return Types.LONGVARCHAR;
		case SqliConstants.INF_SQLSMINT: return Types.SMALLINT;
		case SqliConstants.INF_SQLINT: case SqliConstants.INF_SQLSERIAL: return Types.INTEGER;
		case SqliConstants.INF_SQLINT8: case SqliConstants.INF_SQLSERIAL8: return Types.BIGINT;
		case SqliConstants.INF_SQLFLOAT: return Types.DOUBLE;
		case SqliConstants.INF_SQLSMFLOAT: return Types.REAL;
		case SqliConstants.INF_SQLDECIMAL: case SqliConstants.INF_SQLMONEY: return Types.DECIMAL;
		case SqliConstants.INF_SQLDATE: return Types.DATE;
		case SqliConstants.INF_SQLDTIME: return length == SqliConstants.PREC_TIME ? Types.TIME : Types.TIMESTAMP;
		case SqliConstants.INF_SQLBOOL: return Types.BOOLEAN;
		case SqliConstants.INF_SQLBYTES: return Types.LONGVARBINARY;
		default: return Types.VARCHAR;
		}
	}

	/** The values of the row the last fetch read, by the column descriptions; null if it read none. */
	public Object[] decodeRow() {
		if (tuples.isEmpty())
			return null;
		ByteBuffer in = ByteBuffer.wrap(tuples.get(0));
		Object[] row = new Object[columns.size()];
		for (int i = 0; i < row.length; i++)
			if (in.getShort() == 0)
				row[i] = readValue(in, columns.get(i));
		return row;
	}

	private static Object readValue(ByteBuffer in, ColumnInfo column) {
		switch (column.serverType) {
		case SqliConstants.INF_SQLSMINT: return (int) in.getShort();
		case SqliConstants.INF_SQLINT: case SqliConstants.INF_SQLSERIAL: return in.getInt();
		case SqliConstants.INF_SQLINT8: case SqliConstants.INF_SQLSERIAL8: return in.getLong();
		case SqliConstants.INF_SQLFLOAT: return in.getDouble();
		case SqliConstants.INF_SQLSMFLOAT: return in.getFloat();
		case SqliConstants.INF_SQLBOOL: return in.getShort() != 0;
		case SqliConstants.INF_SQLDATE: return Date.valueOf(DAY_ZERO.plusDays(in.getInt()));
		case SqliConstants.INF_SQLBYTES: return padded(in, in.getInt());
		default: break;
		}
		String text = new String(padded(in, in.getShort() & 0xFFFF), StandardCharsets.ISO_8859_1);
		switch (column.serverType) {
		case SqliConstants.INF_SQLDECIMAL: case SqliConstants.INF_SQLMONEY: return new BigDecimal(text);
		case SqliConstants.INF_SQLDTIME: return column.length == SqliConstants.PREC_TIME ? Time.valueOf(text) : Timestamp.valueOf(text);
		default: return text;
		}
	}

	private static byte[] padded(ByteBuffer in, int length) {
		byte[] bytes = new byte[length];
		in.get(bytes);
		if (length % 2 == 1)
			in.get();
		return bytes;
	}

	/** Sends the packets as one request and reads its reply. */
	protected void send(int... packetTypes) throws SQLException {
		try {
			comm.outBuffer.reset();
			for (int packetType : packetTypes)
				writePacket(packetType);
			submitRequest();
			processReply();
		} catch (ProtocolException e) {
			throw comm.exceptions.fromProtocolException(e);
		}
	}

	/** Prepares the SQL (SQ_PREPARE) and reads its description. */
	public void prepare() throws SQLException {
		send(SqliConstants.SQ_PREPARE, SqliConstants.SQ_NDESCRIBE, SqliConstants.SQ_WANTDONE, SqliConstants.SQ_EOT);
	}

	/** Drops the prepared statement on the server. */
	public void release() throws SQLException {
		send(SqliConstants.SQ_ID, SqliConstants.SQ_RELEASE, SqliConstants.SQ_EOT);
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
			try {
				processReply();
			} finally {
				handleTransactionChange();
			}
		} catch (ProtocolException e) {
			throw comm.exceptions.fromProtocolException(e);
		}
	}

	/** Closes the statement's cursor on the server. */
	public void closeCursor() throws SQLException {
		send(SqliConstants.SQ_ID, SqliConstants.SQ_CLOSE, SqliConstants.SQ_EOT);
	}
}
