package com.zalmeto.aperturedatastudio.jdbc.rightnowcloud;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.ProtocolMessage;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RequestReader;

import java.io.EOFException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A reply of the embedded engine, read back from the bytes ProtocolMessage.write gives: the
 * header (length, type, statement id, connection id), the body of the type and, but for an
 * error, the warnings.
 */
public class CloudReply {

    public int type;
    public int statementId;
    public int connectionId;
    public int updateCount;
    public ProtocolMessage.ResultColumns columns;
    public final List<Object[]> rows = new ArrayList<Object[]>();
    /** Replies of a prepare acknowledgement (description, parameters) or of a batch. */
    public CloudReply[] parts;
    public SQLException error;
    public SQLWarning warnings;

    /** Reads a whole reply; an error reply gives a reply whose error is set. */
    public static CloudReply decode(byte[] bytes, GregorianCalendar calendar) throws SQLException {
        int length = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        RequestReader in = new RequestReader(bytes, 4, length - 4, calendar);
        try {
            CloudReply reply = readBody(in);
            if (reply.type != ProtocolMessage.ERROR) {
                for (int i = in.readInt(); i > 0; i--) {
                    String text = in.readString();
                    in.readString();
                    SQLWarning warning = new SQLWarning(text, null, in.readInt());
                    if (reply.warnings == null)
                        reply.warnings = warning;
                    else
                        reply.warnings.setNextWarning(warning);
                }
            }
            return reply;
        } catch (EOFException e) {
            throw new SQLException("Invalid reply of the SQL engine: " + e.getMessage(), "08S01", e);
        }
    }

    private static CloudReply readBody(RequestReader in) throws EOFException {
        CloudReply reply = new CloudReply();
        reply.type = in.readInt();
        reply.statementId = in.readInt();
        reply.connectionId = in.readInt();
        switch (reply.type) {
        case ProtocolMessage.ERROR: {
            String text = in.readString();
            in.readString();
            String sqlState = in.readString();
            reply.error = new SQLException(text, sqlState.length() == 0 ? null : sqlState, in.readInt());
            break;
        }
        case ProtocolMessage.COUNT:
            reply.updateCount = in.readInt();
            in.readInt();
            break;
        case ProtocolMessage.DATA: {
            // the mode (more rows to fetch) and the column count; the columns follow
            in.readInt();
            in.readInt();
            if (in.readBoolean()) {
                reply.columns = new ProtocolMessage.ResultColumns(in.readInt());
                for (int i = 0; i < reply.columns.types.length; i++) {
                    reply.columns.labels[i] = in.readString();
                    reply.columns.names[i] = in.readString();
                    reply.columns.tableNames[i] = in.readString();
                    reply.columns.schemaNames[i] = in.readString();
                    reply.columns.typeNames[i] = in.readString();
                    reply.columns.types[i] = in.readInt();
                    reply.columns.sizes[i] = in.readInt();
                    reply.columns.scales[i] = in.readInt();
                    reply.columns.nullability[i] = in.readInt();
                }
            }
            for (int i = in.readInt(); i > 0; i--)
                reply.rows.add(in.readValues());
            break;
        }
        case ProtocolMessage.CONNECT_ACK:
            // the flags, status and mode, the server version, the product and the build name
            in.readInt();
            in.readInt();
            in.readInt();
            in.readString();
            in.readString();
            in.readString();
            break;
        case ProtocolMessage.PREPARE_ACK:
        case ProtocolMessage.MULTI:
            reply.parts = new CloudReply[in.readInt()];
            for (int i = 0; i < reply.parts.length; i++)
                reply.parts[i] = in.readBoolean() ? readBody(in) : null;
            break;
        default:
            // a status
            in.readInt();
            break;
        }
        return reply;
    }
}
