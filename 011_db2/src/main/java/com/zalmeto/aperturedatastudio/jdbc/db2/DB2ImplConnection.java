package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ColumnValue;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.StatementImpl;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.CharacterData;
import com.zalmeto.aperturedatastudio.jdbc.db2.data.IntegerData;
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
    public boolean chainCommit;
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

    /** Type groups 5 (LOBs) and 6 (XML) are not updated through a result set on Db2. */
    @Override
    public boolean isExcludedTypeGroup(int typeGroup) {
        return typeGroup == 5 || typeGroup == 6;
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
        return statement;
    }

    /**
     * Runs sql: a query is prepared and opened (its first result set becomes the statement's
     * rows), any other statement is executed at once (its row count becomes the update count).
     * Parameter values are bound in the statement's parameter row.
     */
    @Override
    public void execute(StatementImpl statement, String sql, Object[] parameters, int[] parameterTypes)
            throws SQLException {
        DB2ImplStatement db2 = newStatement();
        DrdaStatementRequest request = db2.request;
        if (parameters != null && parameters.length > 0) {
            ParameterRow row = new ParameterRow(parameters.length, exceptions, connection);
            for (int i = 0; i < parameters.length; i++) {
                ColumnValue value = new ColumnValue(connection);
                value.sqlType = parameterTypes[i];
                value.data = parameters[i] instanceof Number && !(parameters[i] instanceof java.math.BigDecimal)
                    ? createData(4, 0, parameters[i]) : createData(10, 0, parameters[i] == null ? null : parameters[i].toString());
                row.setValue(i + 1, 1, value);
            }
            db2.currentParameters = row;
            request.setParameterRow(row);
        }
        boolean query = sql.trim().regionMatches(true, 0, "SELECT", 0, 6) || sql.trim().regionMatches(true, 0, "WITH", 0, 4)
            || sql.trim().regionMatches(true, 0, "VALUES", 0, 6);
        if (query) {
            request.writeStatement(sql, true, false, parameters != null && parameters.length > 0, false);
            request.writeExecute(0, false, null);
        } else {
            request.writeExecuteImmediate(sql, 0);
        }
        request.sendRequest();
        request.processReplies(warnings);
        if (query && request.resultSets != null && request.resultSets.length > 0) {
            DB2ImplResultSet rows = request.resultSets[0];
            statement.resultCursor = rows;
            statement.resultColumns = request.getColumnSet();
        } else {
            statement.updateCount = request.sqlcaRowCount;
        }
    }

    private void executeImmediate(String sql) throws SQLException {
        DrdaStatementRequest request = newStatement().request;
        request.writeExecuteImmediate(sql, 0);
        request.sendRequest();
        request.processReplies(warnings);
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
        executeImmediate("COMMIT");
        commitCount++;
    }

    @Override
    public void rollback() throws SQLException {
        executeImmediate("ROLLBACK");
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
