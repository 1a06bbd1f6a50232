package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.ReplyWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RequestReader;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A request or reply of the in-process protocol between the JDBC front end and the
 * embedded SQL engine.
 * <p>
 * On the wire (see ReplyWriter) a message is its length, its type, the statement id and
 * the connection id, then a body that depends on the type, e.g. an error is its message
 * text, source name, SQLSTATE and error code. Every reply but an error ends with its warnings.
 */
public class ProtocolMessage {

    /** Reply types. */
    public static final int COUNT = 1;
    /** Reply type of an error. */
    public static final int ERROR = 2;
    public static final int DATA = 3;
    public static final int PREPARE_ACK = 4;
    public static final int MULTI = 5;
    public static final int CONNECT_ACK = 16;
    public static final int BATCH_COUNTS = 21;

    /** Request types. */
    public static final int SETTINGS = 6;
    public static final int DATABASE_INFO = 7;
    public static final int BATCH_SQL = 8;
    public static final int BATCH_EXECUTE = 9;
    public static final int FETCH_CHUNK = 12;
    public static final int BULK_PREPARE = 13;
    public static final int BULK_LOAD = 14;
    public static final int BULK_END = 15;
    public static final int CONNECT = 17;
    public static final int DISCONNECT = 18;
    public static final int END_TRANSACTION = 19;
    public static final int EXEC_DIRECT = 20;
    public static final int EXECUTE = 21;
    public static final int FREE_STATEMENT = 22;
    public static final int PREPARE = 23;
    public static final int SET_ATTRIBUTE = 24;

    /** Status of a connect reply that opened the session. */
    public static final int RESULT_OK = 0;

    /** Names of the message types for the log, by type. */
    public static final String[] typeNames = {
        "UNKNOWN", "COUNT", "ERROR", "DATA", "PREPAREACK", "MULTI", "SETTINGS", "DATABASEINFO",
        "BATCHSQL", "BATCHEXECUTE", "TYPE10", "TYPE11", "FETCHCHUNK", "BULKPREPARE", "BULKLOAD",
        "BULKEND", "CONNECTACK", "CONNECT", "DISCONNECT", "ENDTRANSACTION", "EXECDIRECT",
        "EXECUTE", "FREESTMT", "PREPARE", "SETATTRIBUTE"
    };

    private static final SchemaException[] noWarnings = new SchemaException[0];

    /**
     * Column descriptions of a data reply.
     */
    public static class ResultColumns {
        public final String[] labels;
        public final String[] names;
        public final String[] tableNames;
        public final String[] schemaNames;
        public final String[] typeNames;
        public final int[] types;
        public final int[] sizes;
        public final int[] scales;
        public final int[] nullability;

        public ResultColumns(int count) {
            labels = new String[count];
            names = new String[count];
            tableNames = new String[count];
            schemaNames = new String[count];
            typeNames = new String[count];
            types = new int[count];
            sizes = new int[count];
            scales = new int[count];
            nullability = new int[count];
        }

        final int size() {
            return types.length;
        }

        final void write(ReplyWriter out) {
            out.writeInt(types.length);
            for (int i = 0; i < types.length; i++) {
                out.writeNullableString(labels[i]);
                out.writeNullableString(names[i]);
                out.writeNullableString(tableNames[i]);
                out.writeNullableString(schemaNames[i]);
                out.writeNullableString(typeNames[i]);
                out.writeInt(types[i]);
                out.writeInt(sizes[i]);
                out.writeInt(scales[i]);
                out.writeInt(nullability[i]);
            }
        }
    }

    public int type;
    private String messageText;
    private String sourceName;
    private int errorCode;
    private String sqlState;

    /** Header: the statement and the connection the message is about. */
    public int statementId;
    public int connectionId;
    /** Session the request is for and its protocol class, for the dispatcher. */
    public int handle;
    public int index;

    public int status;
    public int updateCount;
    public int requestId;
    public String name;
    public String serverVersion;
    public String productName;
    /** Warnings sent with a reply. */
    public SchemaException[] errors;
    public ResultColumns resultColumns;

    /**
     * The rows of the message: parameter sets of a request, rows of a data reply. The three
     * names are the head of the same list.
     */
    public ParamSet params;
    public ParamSet rows;
    public ParamSet first;
    private ParamSet last;
    private int size;

    private String sql;
    private String properties;
    private int autoCommit;
    private int fetchSize;
    private int maxRows;
    private int chunkSize;
    private int operation;
    /** Of a data reply: 1 when more rows can be fetched; of a connect reply: 1 when read-only. */
    private int mode;
    private int columnCount;
    private int[] counts;
    /** Replies of a prepare acknowledgement, a batch or a combined reply. */
    private ProtocolMessage[] parts;

    public ProtocolMessage(int type) {
        this.type = type;
    }

    /** An error reply carrying the message of the throwable. */
    public ProtocolMessage(Throwable t, String sourceName) {
        this(ERROR);
        this.messageText = t.getMessage() != null ? t.getMessage() : t.toString();
        this.sourceName = sourceName;
        if (t instanceof java.sql.SQLException) {
            this.errorCode = ((java.sql.SQLException) t).getErrorCode();
            this.sqlState = ((SQLException) t).getSQLState();
        }
        else if (t instanceof SchemaException) {
            this.errorCode = ((SchemaException) t).getErrorCode();
            // the source name of an error is its SQLSTATE
            this.sqlState = ((SchemaException) t).getSourceName();
        }
    }

    /** A reply of type with counts, e.g. the update counts of a batch, and a status. */
    public ProtocolMessage(int type, int[] counts, int status) {
        this(type);
        this.counts = counts;
        this.status = status;
    }

    /** A data reply of columnCount columns. */
    public ProtocolMessage(int type, int columnCount) {
        this(type);
        this.columnCount = columnCount;
        this.resultColumns = new ResultColumns(columnCount);
    }

    /**
     * Reads a request.
     * @throws IOException when the request is cut short or of an unknown type.
     */
    public ProtocolMessage(RequestReader in) throws IOException {
        this.type = in.readInt();
        this.statementId = in.readInt();
        this.connectionId = in.readInt();
        this.handle = connectionId;
        this.index = type;
        switch (type) {
        case CONNECT:
            autoCommit = in.readInt();
            properties = in.readString();
            sql = in.readString();
            name = in.readString();
            fetchSize = in.readInt();
            maxRows = in.readInt();
            break;
        case SETTINGS:
            status = in.readInt();
            maxRows = in.readInt();
            fetchSize = in.readInt();
            break;
        case DATABASE_INFO:
        case DISCONNECT:
        case BULK_END:
        case FREE_STATEMENT:
            break;
        case BATCH_SQL: {
            int n = in.readInt();
            for (int i = 0; i < n; i++)
                add(new Object[] { in.readString() });
            break;
        }
        case BATCH_EXECUTE:
        case BULK_LOAD: {
            int n = in.readInt();
            for (int i = 0; i < n; i++)
                add(in.readValues());
            break;
        }
        case FETCH_CHUNK:
            chunkSize = in.readInt();
            break;
        case BULK_PREPARE:
        case PREPARE:
        case EXEC_DIRECT:
            autoCommit = in.readInt();
            sql = in.readString();
            break;
        case END_TRANSACTION:
            status = in.readInt();
            break;
        case EXECUTE:
            chunkSize = in.readInt();
            autoCommit = in.readInt();
            add(in.readValues());
            break;
        case SET_ATTRIBUTE:
            operation = in.readInt();
            sql = in.readString();
            break;
        default:
            throw new IOException("Unknown request type " + type);
        }
    }

    /** A data reply with no columns and no rows yet. */
    public static ProtocolMessage emptyReply() {
        return new ProtocolMessage(DATA, 0);
    }

    /** A data reply of one column, e.g. an output parameter. */
    public static ProtocolMessage create(String columnName, int sqlType) {
        ProtocolMessage message = new ProtocolMessage(DATA, 1);
        message.resultColumns.names[0] = columnName;
        message.resultColumns.labels[0] = columnName;
        message.resultColumns.types[0] = sqlType;
        message.resultColumns.typeNames[0] = SqlTypeNames.nameOf(sqlType);
        return message;
    }

    /** The reply of a prepared statement: its id, its result columns and its parameters. */
    public static ProtocolMessage ofPrepared(int statementId, ProtocolMessage description, ProtocolMessage parameters) {
        ProtocolMessage message = new ProtocolMessage(PREPARE_ACK);
        message.statementId = statementId;
        message.parts = new ProtocolMessage[] { description, parameters };
        return message;
    }

    /** The replies of the statements of a batch, in order. */
    public static ProtocolMessage ofBatch(ProtocolMessage[] replies) {
        ProtocolMessage message = new ProtocolMessage(MULTI);
        message.parts = replies;
        return message;
    }

    /** Replies sent together, e.g. an update count and the rows it returned. */
    public static ProtocolMessage combine(ProtocolMessage[] replies) {
        return ofBatch(replies);
    }

    /** Adds a row. */
    public void add(Object[] values) {
        ParamSet set = new ParamSet(values);
        if (last == null)
            params = rows = first = set;
        else
            last.next = set;
        last = set;
        size++;
    }

    public void addRow(Object[] values) {
        add(values);
    }

    /** Makes the values the only row, e.g. the one row of the database information. */
    public void setValues(Object[] values) {
        params = rows = first = last = null;
        size = 0;
        add(values);
        if (columnCount < values.length)
            columnCount = values.length;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** 1 when more rows can be fetched after this reply. */
    public int getKind() {
        return mode;
    }

    public boolean isCount() {
        return type == COUNT;
    }

    public boolean isRows() {
        return type == DATA;
    }

    /** True for a reply that is neither an error nor a count. */
    public boolean isUnknown() {
        return type != ERROR && type != COUNT;
    }

    /** The update count of a count reply. */
    public int getResult() {
        return updateCount;
    }

    /** Number of rows or parameter sets. */
    public int getSize() {
        return size;
    }

    public int getCount() {
        return size;
    }

    public int rowCount() {
        return size;
    }

    /** The values of the first parameter set, empty when there is none. */
    public Object[] getParams() {
        return params == null ? new Object[0] : params.values;
    }

    public String getSql() {
        return sql;
    }

    public String getProperties() {
        return properties;
    }

    public int getAutoCommit() {
        return autoCommit;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getOperation() {
        return operation;
    }

    public int getStatementId() {
        return statementId;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Writes the reply. An error reply carries no warnings, so it has the fixed layout of
     * the error reply JniCommunicator sends when a reply can't be written.
     */
    public void write(ReplyWriter out) {
        writeBody(out);
        if (type == ERROR)
            return;
        SchemaException[] warnings = errors == null ? noWarnings : errors;
        out.writeInt(warnings.length);
        for (SchemaException warning : warnings) {
            out.writeString(warning.getMessage());
            out.writeString(warning.getSourceName());
            out.writeInt(warning.getErrorCode());
        }
    }

    private void writeBody(ReplyWriter out) {
        out.writeInt(type);
        out.writeInt(statementId);
        out.writeInt(connectionId);
        switch (type) {
        case ERROR:
            out.writeString(messageText);
            out.writeString(sourceName);
            out.writeString(sqlState);
            out.writeInt(errorCode);
            break;
        case COUNT:
            out.writeInt(updateCount);
            out.writeInt(status);
            break;
        case DATA:
            out.writeInt(mode);
            out.writeInt(columnCount);
            out.writeBoolean(resultColumns != null);
            if (resultColumns != null)
                resultColumns.write(out);
            out.writeInt(size);
            for (ParamSet row = params; row != null; row = row.next)
                out.writeValues(row.values);
            break;
        case CONNECT_ACK:
            out.writeInt(requestId);
            out.writeInt(status);
            out.writeInt(mode);
            out.writeString(serverVersion);
            out.writeString(productName);
            out.writeString(name);
            break;
        case BATCH_COUNTS: {
            int[] values = counts == null ? new int[0] : counts;
            out.writeInt(status);
            out.writeInt(values.length);
            for (int count : values)
                out.writeInt(count);
            break;
        }
        case PREPARE_ACK:
        case MULTI: {
            ProtocolMessage[] replies = parts == null ? new ProtocolMessage[0] : parts;
            out.writeInt(replies.length);
            for (ProtocolMessage reply : replies) {
                out.writeBoolean(reply != null);
                if (reply != null)
                    reply.writeBody(out);
            }
            break;
        }
        default:
            out.writeInt(status);
            break;
        }
    }

    /**
     * Appends the message to a log text: its type and ids, and with detail set its SQL,
     * error and rows.
     */
    public void appendTo(StringBuilder sb, boolean detail) {
        sb.append(type >= 0 && type < typeNames.length ? typeNames[type] : "TYPE" + type);
        sb.append(" statement=").append(statementId);
        sb.append(" connection=").append(connectionId);
        if (type == ERROR)
            sb.append(" error=").append(errorCode).append(' ').append(messageText);
        if (type == COUNT)
            sb.append(" count=").append(updateCount);
        if (size > 0)
            sb.append(" rows=").append(size);
        if (detail) {
            // The connect properties hold the password, so they are never logged.
            if (sql != null && type != CONNECT)
                sb.append(" sql=").append(sql);
            for (ParamSet row = params; row != null; row = row.next)
                sb.append(" ").append(java.util.Arrays.toString(row.values));
            if (parts != null) {
                for (ProtocolMessage part : parts) {
                    if (part != null) {
                        sb.append(" [");
                        part.appendTo(sb, true);
                        sb.append(']');
                    }
                }
            }
        }
    }
}
