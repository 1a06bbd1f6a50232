package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.StatementImpl;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BinaryData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BlobData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.BooleanData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.CharacterData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DateData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DecimalData2;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.DoubleData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.IntegerData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.LongData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.ShortData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.TimeData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.TimestampData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaStatement;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaStatementRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.PackageIdentifier;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.SecurityPlugin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;

/**
 * The Db2 side of one JDBC connection: its settings from the connection properties, its DRDA
 * session and the state the protocol layer reads and updates while it runs. Each String, boolean
 * and int setting below is read from the connection property of the same name when given.
 */
public class DB2ImplConnection extends com.zalmeto.aperturedatastudio.jdbc.db2.base.ImplConnection {
    public BaseConnection connection;
    public DrdaConnection drdaConnection;
    public BaseConnectionProperties connectProperties;
    public ReplyContext warnings;

    public String userId;
    public String databaseName;
    public String serverName;
    public String portNumber;
    public String ipAddress;
    public String port;
    public String clientAppName;
    public String clientProgramID = "";
    public String codePageOverride;
    public String charSetFor65535;
    public String servicePrincipalName;
    /** "streaming" streams LOB values from the server as they are read; empty: they are read whole. */
    public String lobStreamingProtocol = "";
    public String encodingSource = "";
    public String dateFormat;
    public String timeFormat;
    public byte[] gssData;

    public boolean autoCommit = true;
    public boolean chainCommit = true;
    public boolean xaActive;
    public boolean xaConnection;
    public boolean xaRequired;
    public boolean xaTransactionActive;
    public boolean allowImplicitResultSetCloseForXA;
    public boolean packageEnabled;
    public boolean packageCached;
    public boolean sqlAttrEnabled;
    public boolean cursorChainingEnabled;
    public boolean cursorReuseEnabled;
    public boolean localFlushDeferred;
    public boolean writeCheckEnabled;
    public boolean timestampTzSupported;
    public boolean timestampAsObject;
    public boolean useKerberos;
    public boolean updatable;
    /** The server is Db2 for Linux, UNIX and Windows or another distributed server, as detection found. */
    public boolean distributedServer;

    public int longDataCacheSize;
    public int lobThreshold;
    public int lobCacheSize;
    public int lobType;
    /** The most bytes of rows the server sends in one query block (QRYBLKSZ). */
    public int queryBlockSize = 32767;
    public int securityLevel;
    public int typeId;
    public int defaultSettings;
    public int commitCount;
    public int reusedCursorCount;
    public int bindType;
    public byte sessionFlag;

    private SecurityPlugin securityPlugin;

    public int getBindType() {
        return bindType;
    }

    public void setSessionFlag(byte flag) {
        this.sessionFlag = flag;
    }

    /** Reads the settings from the connection properties, then connects and logs in to the database. */
    @Override
    public void open(BaseConnection baseConnection) throws SQLException {
        connection = baseConnection;
        connection.implConnection = this;
        exceptions = connection.exceptions;
        connectProperties = connection.properties;
        warnings = new ReplyContext(exceptions);
        if (connectProperties.getProperty("encryptionMethod") == null)
            connectProperties.setProperty("encryptionMethod", "noEncryption");
        readSettings();
        userId = connectProperties.getUser();
        if (userId.isEmpty())
            userId = null;
        port = portNumber;
        drdaConnection = new DrdaConnection(this, serverName, portNumber, exceptions);
        drdaConnection.setCcsid(-1);
        DrdaStatement login = new DrdaStatement(this, drdaConnection, drdaConnection.createSessionState(),
            new DrdaWriter(drdaConnection, drdaConnection.currentCodePage));
        login.configureSecurity(connectProperties.getProperty("authenticationMethod"),
            connectProperties.getProperty("encryptionMethod"));
        if (connectProperties.getNewPassword() != null)
            login.setNewPassword(new String(connectProperties.getNewPassword()));
        login.sendRequest();
        login.processReplies(warnings);
    }

    /** Sets each public String, boolean and int setting whose name is a given connection property. */
    private void readSettings() throws SQLException {
        for (Field f : DB2ImplConnection.class.getDeclaredFields()) {
            String value = connectProperties.getProperty(f.getName());
            if (value == null || !java.lang.reflect.Modifier.isPublic(f.getModifiers()))
                continue;
            try {
                if (f.getType() == String.class)
                    f.set(this, value);
                else if (f.getType() == boolean.class)
                    f.setBoolean(this, Boolean.parseBoolean(value));
                else if (f.getType() == int.class)
                    f.setInt(this, Integer.parseInt(value.trim()));
            } catch (NumberFormatException | IllegalAccessException e) {
                throw exceptions.createException(6001, new String[]{f.getName() + "=" + value}, "08001");
            }
        }
    }

    @Override
    public void close() throws SQLException {
        if (drdaConnection != null)
            drdaConnection.close();
        connectionState = 1;
    }

    /** LOB streams are read through a buffer unless the LOBs are streamed by the server as they are read. */
    @Override
    public boolean bufferLobStreams() {
        return !lobStreamingProtocol.equalsIgnoreCase("streaming");
    }

    /** Db2 updates columns of every type through UPDATE, so no type group is kept out. */
    @Override
    public boolean isExcludedTypeGroup(int typeGroup) {
        return false;
    }

    @Override
    public BaseData newStringData() {
        return new CharacterData(connection, 128);
    }

    @Override
    public BaseData newIntData() {
        return new IntegerData(connection);
    }

    @Override
    public BaseData createData(int kind, int typeCode, Object value) throws SQLException {
        BaseData data = kind == 4 ? newIntData() : newStringData();
        data.setObject(value);
        return data;
    }

    /** Looks the column up in the server's catalog (SYSCAT.COLUMNS): IDENTITY or GENERATED set. */
    @Override
    public boolean isGeneratedColumn(String table, String column) throws SQLException {
        try (java.sql.PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM SYSCAT.COLUMNS WHERE TABNAME = ? AND COLNAME = ? AND (IDENTITY = 'Y' OR GENERATED <> ' ')")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** A request for one statement in a section of the driver's package (collection NULLID). */
    private DB2ImplStatement newStatement() {
        DB2ImplStatement statement = new DB2ImplStatement(this, 0, 1);
        statement.request = new DrdaStatementRequest(this, drdaConnection, drdaConnection.createStatementState(),
            new DrdaWriter(drdaConnection, drdaConnection.currentCodePage), statement,
            new PackageIdentifier(databaseName, "NULLID", connectProperties.getProperty("packageName", "SYSSH200"), 0, null),
            false);
        statement.request.sectionPackage = statement.request.packageDescriptor;
        return statement;
    }

    /** A value holder of the java.sql.Types code holding value (a Clob is sent as its text). */
    private BaseData valueOf(int sqlType, Object value) throws SQLException {
        BaseData data;
        switch (sqlType) {
            case java.sql.Types.INTEGER: data = new IntegerData(connection); break;
            case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: data = new ShortData(connection); break;
            case java.sql.Types.BIGINT: data = new LongData(connection); break;
            case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT: case java.sql.Types.REAL: data = new DoubleData(connection); break;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
                // packed decimal: the value's own digits and scale
                java.math.BigDecimal decimal = value == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(value.toString());
                decimal = decimal.setScale(Math.max(decimal.scale(), 0));
                data = new DecimalData2(connection, 0, decimal.scale());
                if (value != null)
                    value = drdaConnection.datatypeIndexer.encodeDecimal(decimal, decimal.precision(), decimal.scale());
                break;
            case java.sql.Types.DATE: data = new DateData(connection); break;
            case java.sql.Types.TIME: data = new TimeData(connection); break;
            case java.sql.Types.TIMESTAMP: data = new TimestampData(connection); break;
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: data = new BooleanData(connection); break;
            case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY:
                data = new BinaryData(connection, 0); break;
            case java.sql.Types.BLOB:
                data = new BlobData(connection, drdaConnection);
                // kind 2: bytes held inline; kind 19: a Blob; NULL as for the other types
                if (value == null)
                    break;
                data.setData(value instanceof byte[] ? 2 : 19, value);
                return data;
            default:
                data = newStringData();
                if (value instanceof java.sql.Clob)
                    value = ((java.sql.Clob) value).getSubString(1, (int) ((java.sql.Clob) value).length());
        }
        if (value == null)
            data.setSqlNull();
        else
            data.setObject(value);
        return data;
    }

    /**
     * Runs sql. A query, or a statement with parameters, is prepared and executed with its
     * parameter row (the IN values in slot 1, a value to fill in slot 2 for each OUT parameter of a
     * call); any other statement is executed at once. The first result set becomes the statement's
     * rows, else the row count its update count; the OUT values go to the statement's outputValues.
     */
    @Override
    public void execute(StatementImpl statement, String sql, Object[] parameters, int[] parameterTypes)
            throws SQLException {
        DB2ImplStatement db2 = newStatement();
        DrdaStatementRequest request = db2.request;
        int count = parameters == null ? 0 : parameters.length;
        ParameterRow row = null;
        if (count > 0) {
            row = new ParameterRow(count, exceptions, connection);
            for (int i = 0; i < count; i++) {
                boolean out = statement.outputTypes != null && statement.outputTypes[i] != 0;
                ColumnValue value = new ColumnValue(connection);
                value.sqlType = parameterTypes[i];
                value.data = valueOf(parameterTypes[i], parameters[i]);
                row.setValue(i + 1, out ? 2 : 1, value);
            }
            db2.currentParameters = row;
            request.setParameterRow(row);
        }
        String head = sql.trim().toUpperCase();
        boolean query = head.startsWith("SELECT") || head.startsWith("WITH") || head.startsWith("VALUES");
        // a query's cursor stays open for its rows: no commit is chained behind it
        request.cursorReuse = !query;
        if (query || count > 0 || head.startsWith("CALL")) {
            request.writeStatement(sql, true, false, count > 0, false);
            request.writeExecute(0, false, null);
        } else {
            request.writeExecuteImmediate(sql, 0);
        }
        request.sendRequest();
        request.processReplies(warnings);
        if (request.openResultSets != null && request.openResultSets.length > 0 && request.openResultSets[0] != null) {
            statement.resultCursor = request.openResultSets[0];
            statement.resultColumns = request.getColumnSet();
        } else {
            statement.updateCount = request.committedRowCount >= 0 ? request.committedRowCount : request.getCursorStatus();
        }
        if (statement.outputTypes != null && row != null) {
            statement.outputValues = new BaseData[count];
            for (int i = 0; i < count; i++)
                if (statement.outputTypes[i] != 0)
                    statement.outputValues[i] = row.getValue(i + 1, 2).getData();
        }
    }

    /** Turning auto-commit on commits the open transaction. */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        if (autoCommit && !this.autoCommit)
            commit();
        this.autoCommit = autoCommit;
    }

    @Override
    public void commit() throws SQLException {
        endUnitOfWork(0x200e);
        commitCount++;
    }

    @Override
    public void rollback() throws SQLException {
        endUnitOfWork(0x200f);
    }

    /** Sends RDBCMM (0x200E) or RDBRLLBCK (0x200F) and reads the reply. */
    private void endUnitOfWork(int codePoint) throws SQLException {
        DrdaStatementRequest request = newStatement().request;
        try {
            int dss = request.writer.beginDss((short) 1, (short) 0, 1);
            request.writer.endCodePoint(request.writer.beginCodePoint((short) codePoint));
            request.writer.endDss(dss);
        } catch (DrdaException e) {
            throw exceptions.wrap(e);
        }
        request.sendRequest();
        request.processReplies(warnings);
    }

    @Override
    public void setNetworkTimeout(int milliseconds) throws SQLException {
        try {
            drdaConnection.getSocket().setSoTimeout(milliseconds);
        } catch (java.net.SocketException e) {
            throw exceptions.fromIOException(e);
        }
    }

    /** The server class (SRVCLSNM, such as QDB2/LINUXX8664) from the server's attributes. */
    @Override
    public String getServerProductName() {
        return drdaConnection.serverPlatformName;
    }

    /** The product id (PRDID, such as SQL11050) from the database access reply. */
    @Override
    public String getServerProductVersion() {
        return drdaConnection.serverProductId;
    }

    @Override
    public int getServerMajorVersion() {
        return drdaConnection.serverVersion;
    }

    @Override
    public int getServerMinorVersion() {
        return drdaConnection.serverModification;
    }

    @Override
    public java.sql.SQLWarning getWarnings() {
        return warnings == null ? null : warnings.getWarnings();
    }

    @Override
    public void clearWarnings() {
        if (warnings != null)
            warnings.clearWarnings();
    }

    /** Fails before a socket write once the connection has ended. */
    public void checkBeforeWrite() throws IOException {
        if (connectionState == 1)
            throw new IOException("The connection is closed");
    }

    /** Whether a security plugin class is named (connection property GSSPluginName). */
    public boolean usesSecurityPlugin() {
        String name = connectProperties.getProperty("GSSPluginName");
        return name != null && !name.isEmpty();
    }

    /** Kerberos and the security plugin send a token at login. */
    public boolean usesSecurityToken() {
        return useKerberos || usesSecurityPlugin();
    }

    /** The plugin of the class GSSPluginName names, made on first use. */
    public synchronized SecurityPlugin getSecurityPlugin() throws SQLException {
        if (securityPlugin == null) {
            String name = connectProperties.getProperty("GSSPluginName");
            try {
                securityPlugin = (SecurityPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw exceptions.createException(7149, new String[]{name + ": " + e}, "08001");
            }
        }
        return securityPlugin;
    }

    /** The session asks for Unicode data when the connection keeps its strings as Unicode. */
    public boolean isUnicodeConnection() {
        return connection.useUnicodeStrings();
    }

    /** Clears what the previous server detection found. */
    public void prepareServerDetection() {
        distributedServer = false;
    }

    public void setDistributedServer() {
        distributedServer = true;
    }
}
