package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseStatement;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.ParsedQuery;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.ResultSetBuilder;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp.FrontendMessage;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp.MessageWriter;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.RowBatch;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement run with the extended query protocol. Each statement is parsed once under a name
 * (PS1, PS2, ...) and bound into a portal of the same name; running the same SQL again binds the
 * prepared statement again. Rows arrive in text form and are converted by type oid.
 */
public abstract class PostgresStatement extends BaseStatement
{
    protected BaseConnection connection;
    protected MessageWriter messageWriter;
    protected ParsedQuery parsedSql;
    /** The SQL text of the prepared statement, as sent to the server. */
    protected String preparedSql;
    protected String statementName;
    /** True while a statement prepared by an earlier execution (cursorStatementName) is open. */
    protected boolean cursorEnabled;
    protected String cursorStatementName;
    private Object[] currentParams;
    private String[] columnNames;
    private int[] columnOids;

    protected PostgresStatement(BaseConnection connection)
    {
        super(connection, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        this.connection = connection;
        this.messageWriter = connection.messageWriter;
    }

    /** Loads a batch of rows another way than row by row; false when that is not possible. */
    protected boolean tryS3Copy() throws SQLException
    {
        return false;
    }

    /** Limits the rows of a query; the base form leaves it as it is. */
    public String wrapWithRowLimit(String query)
    {
        return query;
    }

    public String getPreparedSql()
    {
        return preparedSql;
    }

    /** The SQL that drops a prepared statement of the given name. */
    protected String buildCloseSql(String name)
    {
        return "DEALLOCATE \"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Starts the batch that prepares the statement: closes the statement of the earlier execution,
     * parses and describes the new one under a new name, and begins its Bind message.
     */
    protected FrontendMessage buildParseMessage(String sql, ParsedQuery pQuery) throws SQLException
    {
        FrontendMessage msg;
        if (cursorEnabled) {
            msg = messageWriter.startMessage('C');
            msg.writeByte((byte) 'S');
            msg.writeString(cursorStatementName);
            msg.nextMessage('P');
            cursorEnabled = false;
        } else {
            msg = messageWriter.startMessage('P');
        }
        statementName = "PS" + connection.nextStatementId();
        msg.writeString(statementName);
        msg.writeString(getPreparedSql());
        msg.writeShort(0);
        msg.nextMessage('D');
        msg.writeByte((byte) 'S');
        msg.writeString(statementName);
        msg.nextMessage('B');
        return completeParseMessage(statementName, pQuery, msg);
    }

    /**
     * Ends the batch begun by buildParseMessage: the Bind of the parameter values into the portal,
     * Execute for all rows, and Sync.
     */
    protected FrontendMessage completeParseMessage(String portal, ParsedQuery pQuery, FrontendMessage msg)
    {
        msg.writeString(portal);
        msg.writeString(statementName);
        msg.writeShort(0);
        msg.writeShort(currentParams.length);
        for (Object value : currentParams) {
            if (value == null) {
                msg.writeInt(-1);
            } else {
                byte[] text = toText(value).getBytes(StandardCharsets.UTF_8);
                msg.writeInt(text.length);
                msg.writeBytes(text);
            }
        }
        msg.writeShort(0);
        msg.nextMessage('E');
        msg.writeString(portal);
        msg.writeInt(0);
        msg.nextMessage('S');
        return msg;
    }

    private static String toText(Object value)
    {
        if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder("\\x");
            for (byte b : (byte[]) value) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return sb.toString();
        }
        return value.toString();
    }

    /** Closes the portal of the last execution. */
    public void closeCursor() throws SQLException
    {
        if (cursorStatementName != null) {
            synchronized (connection) {
                messageWriter.startMessage('C').writeByte((byte) 'P').writeString(cursorStatementName).nextMessage('S');
                messageWriter.flush();
                readResults();
            }
        }
    }

    /** Drops the prepared statement of the given name. */
    protected void closeStatement(String name) throws SQLException
    {
        synchronized (connection) {
            messageWriter.startMessage('C').writeByte((byte) 'S').writeString(name).nextMessage('S');
            messageWriter.flush();
            readResults();
        }
        if (name.equals(cursorStatementName)) cursorEnabled = false;
    }

    @Override
    protected void executeStatement(String sql, Object[] params) throws SQLException
    {
        parsedSql = new ParsedQuery(connection.stripTrailingSemicolons(sql));
        String text = wrapWithRowLimit(parsedSql.getNativeSql());
        currentParams = params;
        synchronized (connection) {
            if (cursorEnabled && text.equals(preparedSql)) {
                FrontendMessage msg = messageWriter.startMessage('B');
                completeParseMessage(statementName, parsedSql, msg);
            } else {
                preparedSql = text;
                buildParseMessage(sql, parsedSql);
            }
            messageWriter.flush();
            try {
                readResults();
            } catch (SQLException e) {
                cursorEnabled = false;
                throw e;
            }
            cursorEnabled = true;
            cursorStatementName = statementName;
        }
    }

    @Override
    protected int[] executeRows(String sql, RowBatch rows) throws SQLException
    {
        parsedSql = new ParsedQuery(connection.stripTrailingSemicolons(sql));
        if (parsedSql.getType() == ParsedQuery.TYPE_INSERT && tryS3Copy()) return updateCounts;
        return super.executeRows(sql, rows);
    }

    /** Reads the response up to ReadyForQuery and keeps its rows or its update count. */
    private void readResults() throws SQLException
    {
        List<Object[]> rows = null;
        String tag = null;
        while (true) {
            byte type = messageWriter.readMessageType();
            if (type == 'Z') break;
            switch (type) {
                case 'T': {
                    int n = messageWriter.readShort();
                    columnNames = new String[n];
                    columnOids = new int[n];
                    for (int c = 0; c < n; c++) {
                        columnNames[c] = messageWriter.readString();
                        messageWriter.readBytes(6);
                        columnOids[c] = messageWriter.readInt();
                        messageWriter.readBytes(8);
                    }
                    break;
                }
                case 'n':
                    columnNames = null;
                    break;
                case 'D': {
                    if (rows == null) rows = new ArrayList<>();
                    int n = messageWriter.readShort();
                    Object[] row = new Object[n];
                    for (int c = 0; c < n; c++) {
                        int len = messageWriter.readInt();
                        row[c] = len < 0 ? null : convert(new String(messageWriter.readBytes(len), StandardCharsets.UTF_8), columnOids[c]);
                    }
                    if (maxRows == 0 || rows.size() < maxRows) rows.add(row);
                    break;
                }
                case 'C':
                    tag = messageWriter.readString();
                    break;
                case 'N': {
                    SQLException notice = messageWriter.toException();
                    java.sql.SQLWarning warning = new java.sql.SQLWarning(notice.getMessage(), notice.getSQLState());
                    if (warnings == null) warnings = warning; else warnings.setNextWarning(warning);
                    break;
                }
                default:
                    break;
            }
        }
        if (tag == null) return;
        if (columnNames != null && (rows != null || tag.startsWith("SELECT") || tag.startsWith("FETCH") || tag.startsWith("SHOW"))) {
            int[] types = new int[columnNames.length];
            String[] typeNames = new String[columnNames.length];
            for (int c = 0; c < types.length; c++) {
                types[c] = jdbcType(columnOids[c]);
                typeNames[c] = typeName(columnOids[c]);
            }
            resultSet = ResultSetBuilder.build(columnNames, types, typeNames, rows == null ? new ArrayList<>() : rows);
            updateCount = -1;
        } else {
            int space = tag.lastIndexOf(' ');
            updateCount = 0;
            if (space > 0) {
                try {
                    updateCount = Long.parseLong(tag.substring(space + 1));
                } catch (NumberFormatException e) {
                    updateCount = 0;
                }
            }
        }
    }

    private static final DateTimeFormatter TIMESTAMPTZ = new DateTimeFormatterBuilder()
            .appendPattern("uuuu-MM-dd HH:mm:ss").optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
            .optionalEnd().appendOffset("+HH:mm", "+00").toFormatter();

    /** Converts a value in PostgreSQL text form to the Java type of its column. */
    static Object convert(String text, int oid)
    {
        try {
            switch (oid) {
                case 16: return text.equals("t");
                case 20: case 26: return Long.valueOf(text);
                case 21: case 23: return Integer.valueOf(text);
                case 700: return Float.valueOf(text);
                case 701: return Double.valueOf(text);
                case 1700: return new BigDecimal(text);
                case 1082: return Date.valueOf(text);
                case 1083: return Time.valueOf(text.length() > 8 ? text.substring(0, 8) : text);
                case 1114: return Timestamp.valueOf(text);
                case 1184: return Timestamp.from(OffsetDateTime.parse(text, TIMESTAMPTZ).toInstant());
                case 17: {
                    byte[] b = new byte[(text.length() - 2) / 2];
                    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(text.substring(2 + 2 * i, 4 + 2 * i), 16);
                    return b;
                }
                default: return text;
            }
        } catch (RuntimeException e) {
            // Values such as NaN or infinity have no Java form of the column's type.
            return text;
        }
    }

    static int jdbcType(int oid)
    {
        switch (oid) {
            case 16: return Types.BOOLEAN;
            case 20: case 26: return Types.BIGINT;
            case 21: return Types.SMALLINT;
            case 23: return Types.INTEGER;
            case 700: return Types.REAL;
            case 701: return Types.DOUBLE;
            case 1700: return Types.NUMERIC;
            case 1082: return Types.DATE;
            case 1083: return Types.TIME;
            case 1114: case 1184: return Types.TIMESTAMP;
            case 17: return Types.BINARY;
            case 18: case 1042: return Types.CHAR;
            default: return Types.VARCHAR;
        }
    }

    static String typeName(int oid)
    {
        switch (oid) {
            case 16: return "bool";
            case 17: return "bytea";
            case 18: return "char";
            case 19: return "name";
            case 20: return "int8";
            case 21: return "int2";
            case 23: return "int4";
            case 25: return "text";
            case 26: return "oid";
            case 700: return "float4";
            case 701: return "float8";
            case 1042: return "bpchar";
            case 1043: return "varchar";
            case 1082: return "date";
            case 1083: return "time";
            case 1114: return "timestamp";
            case 1184: return "timestamptz";
            case 1700: return "numeric";
            default: return "unknown";
        }
    }

    @Override
    public void close() throws SQLException
    {
        if (isClosed()) return;
        if (cursorEnabled && !connection.isClosed()) {
            closeCursor();
            if (cursorEnabled) closeStatement(cursorStatementName);
        }
        super.close();
    }
}
