/*
 * Runs requests over one connection. Each operation writes a frame through pipeline with a fresh
 * stream id, calls activate and reads the reply through frame, whose getAttempts returns the reply
 * opcode. getPendingCount sends the opening option frame and records which authenticator the
 * server names; getVersion reports it, and setOptions sends credentials or runs a SASL challenge
 * loop. executeQuery and executeUpdate send a statement, and readResponse parses the result header
 * while the row data stays in the reader. prepare then reads one row at a time until fetchedCount
 * rows are used, begin skips what is left, and getStreamCount fetches the next page of the last
 * executeUpdate statement using the saved pagingState.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolAdapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.CassandraException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

import java.net.SocketException;

public class BinaryV2Session extends ProtocolAdapter {
    /**
     * Last stream id used; nextStreamId keeps it within 0 to 127.
     */
    public int streamId = 0;
    /**
     * Number of rows reported by the last rows result.
     */
    int fetchedCount;
    /**
     * Rows consumed so far by prepare and commit; prepare returns -1 once this equals
     * fetchedCount.
     */
    int expectedCount;
    /**
     * True once begin has skipped the rest of the current result; readResponse clears it when a
     * new rows result arrives.
     */
    boolean finished;
    /**
     * -1 for an unrecognised authenticator, 0 for none, 1 for a class name ending in
     * PasswordAuthenticator and 2 for one ending in KerberosAuthenticator; set by getPendingCount.
     */
    private int authenticatorType;
    static final boolean ENABLED = true;
    static final boolean DISABLED = false;
    /**
     * Statement of the last executeUpdate, resent by getStreamCount together with the paging
     * state.
     */
    String lastQuery;
    /**
     * Paging state from the last rows result, or null when that result gave none; the same array
     * is kept when the next state has the same length.
     */
    byte[] pagingState = null;

    public BinaryV2Session(Connection connection, CassandraConnectionProperties options) {
        super(connection, options);
    }

    protected int nextStreamId() {
        // Pre-increments and keeps 7 bits, so ids run from 1 to 127 and then wrap to 0: 127 gives
        // 0 and 0 gives 1.
        streamId = (++streamId & 0x7F);
        return streamId;
    }

    @Override
    public int getVersion() {
        return this.authenticatorType;
    }

    @Override
    public int prepare(String[] keywords)
            throws SqlException {
        int length = keywords.length;

        // All rows of the result have been consumed, so no more values are read.
        if (this.fetchedCount == this.expectedCount) {
            return -1;
        }

        for (int i = 0; i < length; i++) {
            // Fills every slot with the next int-length value of the current row, or null where
            // the length is negative.
            keywords[i] = super.frame.getHostName();
        }
        this.expectedCount += 1;

        return length;
    }

    @Override
    public void commit()
            throws SqlException {
        // Counts a row as consumed without reading its bytes, so the reader position does not
        // move.
        this.expectedCount += 1;
    }

    @Override
    public void begin()
            throws SqlException {
        // The skip happens only once per result; finished stays true until readResponse sees a new
        // rows result.
        if (this.finished) {
            return;
        }
        super.frame.disconnect();
        this.finished = true;
    }

    @Override
    public int executeQuery(String query, boolean unlimited)
            throws SqlException {
        // Queries go out with writeConsistency and no flags and are not stored in lastQuery,
        // unlike executeUpdate.
        super.pipeline.writeRecord(query, super.writeConsistency, nextStreamId(), null, 0);
        activate();

        // unlimited passes timeout 0, which leaves the socket timeout untouched; otherwise
        // connection.timeout is used as seconds.
        return readResponse(unlimited ? 0 : super.connection.timeout);
    }

    @Override
    public int executeUpdate(String stmt, boolean unlimited)
            throws SqlException {
        this.lastQuery = stmt;
        // Sent with consistency and flags, and stored in lastQuery for getStreamCount.
        super.pipeline.writeRecord(stmt, super.consistency, nextStreamId(), null, super.flags);
        activate();

        return readResponse(unlimited ? 0 : super.connection.timeout);
    }

    @Override
    public int getStreamCount()
            throws SqlException {
        // Without a paging state there is no further page, so 0 is returned and nothing is sent.
        if (this.pagingState == null) {
            return 0;
        }
        // The saved paging state is passed as the values bytes, which makes writeRecord set flag
        // bit 8; the page is read with no timeout.
        super.pipeline.writeRecord(this.lastQuery, super.consistency, nextStreamId(), this.pagingState, super.flags);
        activate();
        return readResponse(0);
    }

    public int readResponse(int timeout) {
        // Stays 1 for every result kind other than rows.
        int result = 1;

        if (timeout != 0) {
            try {
                // The timeout is given in seconds, so 30 becomes a 30000 ms socket read timeout; a
                // failure to set it is ignored.
                super.connection.getSocket().setSoTimeout(timeout * 1000);
            } catch (SocketException ignore) {
            }
        }
        try {
        FrameReader reader = super.frame.sourceNode;

        // The row counters are reset before parsing, so prepare sees no rows when the reply is not
        // a rows result.
        this.fetchedCount = 0;
        this.expectedCount = 0;

        // A reply opcode other than 8 is refused: the frame is skipped and a protocol exception is
        // thrown.
        if (super.frame.getAttempts() != 8) {
            super.frame.connect();
        }
        // Dispatches on the int result kind that opens the body.
        switch (reader.readInt()) {
            case 1:
            case 4:
                break;
            // Kind 3 carries one string, which is read and dropped.
            case 3:
                reader.readString();
                break;
            // Kind 5 is skipped to the frame end without parsing.
            case 5:
                super.frame.disconnect();
                break;
            case 2:
                // Flag bit 2 says a paging state follows. If bit 4 is clear, bit 1 must be set,
                // and the metadata is then skipped; otherwise the frame is refused.
                int flags = reader.readInt();
                boolean hasValues = 0 != (flags & 0x2);
                boolean skipMetadata = false;
                if (0 == (flags & 0x4)) {
                    if (0 == (flags & 0x1)) {
                        super.frame.connect();
                    } else {
                        skipMetadata = true;
                    }
                }
                int columnCount = reader.readInt();
                if (hasValues) {
                    int length = reader.readInt();
                    // A negative or oversized paging-state length is refused before any array is
                    // allocated.
                    checkLength(length);
                    if ((this.pagingState == null) || (this.pagingState.length != length)) {
                        this.pagingState = new byte[length];
                    }
                    reader.readBytes(this.pagingState, 0, length);
                } else {
                    this.pagingState = null;
                }
                if (skipMetadata) {
                    skipMetadataRows(reader, columnCount);
                }
                // The row count becomes both the return value and fetchedCount, while the rows
                // themselves stay in the reader for prepare.
                result = this.fetchedCount = reader.readInt();
                this.finished = false;
                break;
            default:
                super.frame.connect();
        }
        } finally {
        // Restores the socket to no timeout, 0, even when parsing throws.
        if (timeout != 0)
            try {
                super.connection.getSocket().setSoTimeout(0);
            } catch (SocketException ignore) {
            }
        }
        return result;
    }

    @Override
    public int getPendingCount() {
        // Sends the option frame with CQL_VERSION 3.0.0; the reply opcode decides the
        // authenticator.
        super.pipeline.writeInt(nextStreamId());
        activate();

        int opcode = super.frame.getAttempts();
        this.authenticatorType = -1;

        // Opcode 2 means no authentication is needed. Any other reply is read as a string holding
        // the authenticator class name, and an unknown name leaves -1.
        if (opcode == 2) {
            this.authenticatorType = 0;
        } else {
            String className = super.frame.sourceNode.readString();
            if (className == null) {
                this.authenticatorType = 0;
            } else if (className.endsWith("PasswordAuthenticator")) {
                this.authenticatorType = 1;
            } else if (className.endsWith("KerberosAuthenticator")) {
                this.authenticatorType = 2;
            }
        }
        return opcode;
    }

    @Override
    public void setOptions(int option, CassandraConnectionProperties options) {
        // option uses the authenticatorType codes: 0 sends nothing, 1 sends user and password and
        // 2 runs the SASL exchange; any other value, including -1, throws.
        switch (option) {
            case 0:
                return;
            case 1:
                String userId = options.getUserId();
                String password = options.getPassword();

                super.pipeline.writeCredentials(userId, password, nextStreamId());
                activate();
                try {
                    // Only reply opcode 16 counts as success; anything else is skipped and thrown
                    // as a protocol exception.
                    if (super.frame.getAttempts() != 16) {
                        super.frame.connect();
                    }
                } catch (Exception ex) {
                    // If any credential is null or empty, the failure gets a fixed hint message;
                    // otherwise the original message is kept.
                    String msg = (null == userId) || (0 == userId.length()) || (null == password) || (0 == password.length()) ? "Connection attempt failed. Please verify your login credentials. " : ex.getMessage();

                    throw super.connection.errors.createException(msg);
                }
                // Skips the rest of the success frame so the next read starts at a frame boundary.
                super.frame.disconnect();
                break;
            case 2:
                try {
                    String servicePrincipalName = options.getServicePrincipalName();
                    if ((null == servicePrincipalName) || (0 == servicePrincipalName.length())) {
                        // When no service principal is configured, it defaults to "cassandra/"
                        // followed by the server name.
                        servicePrincipalName = "cassandra/" + options.getServerName();
                    }
                    String loginConfigName = options.getLoginConfigName();

                    super.pipeline.writeBody(servicePrincipalName, loginConfigName, nextStreamId());
                    activate();
                    int kerberosType = super.frame.getAttempts();
                    FrameReader reader = super.frame.sourceNode;
                    // Each reply other than 16 carries an int-length challenge, which is
                    // bounds-checked and answered on a fresh stream id; an error reply ends the
                    // loop by throwing inside getAttempts.
                    while (kerberosType != 16) {
                        int length = reader.readInt();
                        checkLength(length);
                        byte[] challenge = new byte[length];
                        reader.readBytes(challenge, 0, length);
                        super.pipeline.writeBytes(challenge, nextStreamId());
                        activate();
                        kerberosType = super.frame.getAttempts();
                    }
                    super.frame.disconnect();
                } catch (CassandraException ex) {
                    // Failures from the SASL client are rethrown as connection errors.
                    throw super.connection.errors.createException(ex.getMessage());
                }
                break;
            default:
                throw super.connection.errors.createException("Server requires an unsupported authenticator: " + option);
        }
    }

    @Override
    public String[] getKeyspaces()
            throws SqlException {
        // Runs without a timeout; because it goes through executeUpdate, this statement also
        // becomes lastQuery.
        int count = executeUpdate("select release_version, cql_version from system.local", true);
        String[] result = new String[2];

        // With no row both entries stay null; otherwise the first row's two values are read in
        // column order.
        if (count > 0) {
            result[0] = super.frame.getHostName();
            result[1] = super.frame.getHostName();
        }
        // Skips the rest of the result so the connection is ready for the next request.
        begin();

        return result;
    }

    @Override
    public Object readValue(CassandraColumn column, ProtocolValue valueSpec, Object target)
            throws SqlException {
        // Reads the value from the frame's currentNode rather than sourceNode, then converts it
        // into target.
        valueSpec.readFrom(super.frame.currentNode, column, true);
        return valueSpec.convert(target);
    }

    @Override
    public Codec getReader() {
        return new StringCodec(new ShortLengthReader());
    }

    @Override
    public Codec getWriter() {
        return new IntegerCodec(new ShortLengthReader());
    }

    @Override
    public ProtocolValue query(Converter converter, CassandraColumn column) {
        return new SetRowData(converter, column);
    }

    @Override
    public ProtocolValue queryWithFlag(Converter converter, CassandraColumn column, boolean hasList) {
        return new ListRowData(converter, column, hasList);
    }

    @Override
    public ProtocolValue queryPaged(Converter converter, CassandraColumn keyColumn, CassandraColumn valueColumn) {
        return new MapRowData(converter, keyColumn, valueColumn);
    }

    private void checkLength(int length) {
        // A length is refused when it is negative or beyond responseLength, the frame's end
        // offset; a 100-byte body sets that bound at 108. The upper check applies only when frame
        // is a BinaryV2Reader.
        if (length < 0 || (super.frame instanceof BinaryV2Reader
                && length > ((BinaryV2Reader) super.frame).responseLength)) {
            super.frame.connect();
        }
    }

    private final void skipMetadataRows(FrameReader reader, int numCols) {
        // Two short-length strings come before the per-column entries; each column then has a name
        // and a type id.
        reader.readFixedString(reader.readShort());
        reader.readFixedString(reader.readShort());
        for (int i = 0; i < numCols; i++) {
            reader.readString();
            skipTypedValue(reader, reader.readShort());
        }
    }

    /**
     * Consumes a type description whose id has already been read, recursing for nested ids.
     */
    private final void skipTypedValue(FrameReader reader, int type) {
        switch (type) {
            // Id 0 is followed by one string.
            case 0:
                reader.readString();
                return;
            // Ids 32 and 34 wrap one nested type and 33 wraps two, so 33 followed by 32, 9, 9
            // reads the 32 branch with its inner 9 and then the last 9.
            case 32:
                skipTypedValue(reader, reader.readShort());
                break;
            case 34:
                skipTypedValue(reader, reader.readShort());
                return;
            case 33:
                skipTypedValue(reader, reader.readShort());
                skipTypedValue(reader, reader.readShort());
                return;
            // Id 48 has two strings, then a short count of fields, each made of a name and a
            // nested type.
            case 48:
                reader.readString();
                reader.readString();
                short itemCount = reader.readShort();
                for (int i = 0; i < itemCount; i++) {
                    reader.readString();
                    skipTypedValue(reader, reader.readShort());
                }
                return;
            // Id 49 has a short count followed by that many nested types.
            case 49:
                short count = reader.readShort();
                for (int i = 0; i < count; i++) {
                    skipTypedValue(reader, reader.readShort());
                }
                return;
            // Any other id has nothing after it.
            default:
                return;
        }
    }
}
