package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseStatement;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.Warnings;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.Message;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.ProtocolState;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.QueryStream;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * A server session speaking the v3 protocol with the extended query flow; its statements are
 * ExtendedPreparedStatements. The subclass opens the session.
 */
public abstract class ExtendedConnection extends ImplConnection {

  /** Parameter statuses that the statements follow. */
  static final String[] TRACKED_SETTINGS = {"client_encoding", "standard_conforming_strings"};

  public String host;
  public int port;
  public Properties properties = new Properties();
  public ProtocolState protocolState;
  public BaseExceptions exceptions;
  public int serverMajorVersion;
  public int serverMinorVersion;
  public int backendProcessId;
  public int backendSecretKey;
  /** standard_conforming_strings is on. */
  public boolean trackedSettingOn = true;
  public boolean supportsMultiRowInsert = true;
  public boolean copySupported = true;
  public boolean forceCopy;
  public boolean extendedMetadata;
  public boolean sendParameterTypes;
  private int statementId;

  /** Takes the connection properties that the statements read. */
  protected void configure(Properties props) {
    properties = props;
    host = props.getProperty("serverName", "localhost");
    port = Integer.parseInt(props.getProperty("portNumber", "5432"));
    extendedMetadata = Boolean.parseBoolean(props.getProperty("ExtendedColumnMetadata", "false"));
    sendParameterTypes = Boolean.parseBoolean(props.getProperty("SendParameterTypes", "false"));
  }

  /** Reads the server version out of a server_version parameter status such as "15.4". */
  protected void setServerVersion(String version) {
    String[] parts = version.split("[^0-9]+");
    serverMajorVersion = Integer.parseInt(parts[0]);
    serverMinorVersion = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
  }

  @Override
  public BaseStatement createStatement() throws SQLException {
    ExtendedStatement statement = new ExtendedPreparedStatement(this);
    statement.initialize(jdbcConnection, new Warnings(exceptions));
    return statement;
  }

  @Override
  public boolean inTransaction() {
    return protocolState.transactionStatus != 'I';
  }

  public boolean supportsServerPrepare() {
    return serverMajorVersion >= 8;
  }

  /** The prepare threshold is used when the PrepareThreshold property is set. */
  public boolean getEnablePrepareThreshold() {
    return properties.getProperty("PrepareThreshold") != null;
  }

  /** Executions before a statement is prepared under a name; 0 never names it. */
  public int getPrepareThreshold() {
    return Integer.parseInt(properties.getProperty("PrepareThreshold", "0"));
  }

  public int nextStatementId() {
    return ++statementId;
  }

  public boolean supportsMaxRows() {
    return true;
  }

  public boolean supportsPgGetExpr() {
    return serverMajorVersion >= 8;
  }

  /** Whether COPY FROM without a LOCALFILE option may run. */
  public boolean getCopySettings() {
    return true;
  }

  /** The type oid sent for a java.sql.Types value; 0 lets the server infer it. */
  public int typeOidFor(int sqlType, boolean serverPrepare) {
    switch (sqlType) {
      case Types.BOOLEAN: case Types.BIT: return 16;
      case Types.SMALLINT: case Types.TINYINT: return 21;
      case Types.INTEGER: return 23;
      case Types.BIGINT: return 20;
      case Types.REAL: return 700;
      case Types.FLOAT: case Types.DOUBLE: return 701;
      case Types.NUMERIC: case Types.DECIMAL: return 1700;
      case Types.DATE: return 1082;
      case Types.TIME: return 1083;
      case Types.TIMESTAMP: return 1114;
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return 17;
      default: return 0;
    }
  }

  /** 1 (binary) for the types whose values Message writes in binary form, 0 (text) otherwise. */
  public byte formatCodeFor(int oid) {
    switch (oid) {
      case 17: case 20: case 21: case 23: case 700: case 701: return 1;
      default: return 0;
    }
  }

  /** The JDBC type of a server type oid; other types are read as text. */
  public TypeInfo getTypeInfo(int oid, int length, int modifier, int usage, int format) {
    switch (oid) {
      case 16: return new TypeInfo(Types.BOOLEAN, 1, 0, "bool");
      case 17: return new TypeInfo(Types.BINARY, Integer.MAX_VALUE, 0, "bytea");
      case 20: return new TypeInfo(Types.BIGINT, 19, 0, "int8");
      case 21: return new TypeInfo(Types.SMALLINT, 5, 0, "int2");
      case 23: return new TypeInfo(Types.INTEGER, 10, 0, "int4");
      case 26: return new TypeInfo(Types.INTEGER, 10, 0, "oid");
      case 700: return new TypeInfo(Types.REAL, 8, 0, "float4");
      case 701: return new TypeInfo(Types.DOUBLE, 17, 0, "float8");
      case 1700: return new TypeInfo(Types.NUMERIC, modifier > 4 ? (modifier - 4) >> 16 : 1000, modifier > 4 ? (modifier - 4) & 0xffff : 0, "numeric");
      case 1082: return new TypeInfo(Types.DATE, 13, 0, "date");
      case 1083: return new TypeInfo(Types.TIME, 15, 0, "time");
      case 1114: return new TypeInfo(Types.TIMESTAMP, 29, 6, "timestamp");
      case 1184: return new TypeInfo(Types.TIMESTAMP, 35, 6, "timestamptz");
      default: return new TypeInfo(Types.VARCHAR, modifier > 4 ? modifier - 4 : Integer.MAX_VALUE, 0, "text");
    }
  }

  /** Runs a statement of the driver's own in the simple query flow. */
  public void executeInternal(String sql) throws SQLException {
    QueryStream stream = new QueryStream(protocolState, null);
    Message message = stream.newMessage('Q');
    message.writeString(sql);
    stream.flush();
    SQLException error = null;
    for (byte tag = stream.readTag(); tag != 'Z'; tag = stream.readTag()) {
      if (tag == 'E' && error == null) {
        error = stream.readError();
      }
    }
    if (error != null) {
      throw error;
    }
  }

  public void rollbackTransaction() throws SQLException {
    executeInternal("ROLLBACK");
  }

  /** Rolls back to the savepoint taken before a batch (BatchErrorMode 2). */
  public void rollbackToSavepoint() throws SQLException {
    executeInternal("ROLLBACK TO SAVEPOINT " + BATCH_SAVEPOINT);
  }

  public static final String BATCH_SAVEPOINT = "batch_savepoint";
}
