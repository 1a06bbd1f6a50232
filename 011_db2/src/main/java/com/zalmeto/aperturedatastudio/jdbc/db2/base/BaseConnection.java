package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CodePageTable;

import java.sql.SQLException;

/**
 * The driver's connection: the product-specific work is done by its clientContext, made by
 * ConnectionFactory from the product name. Its statements are made by ConnectionFactory's creator.
 */
public class BaseConnection implements java.sql.Connection {

  public ClientContext clientContext;
  public String productId;
  /** Makes this connection's SQLExceptions. */
  public BaseExceptions exceptions;
  /** The product-specific connection to the server. */
  public ImplConnection implConnection;
  /** The connection that holds the server session: this one, unless it is a logical handle. */
  public BaseConnection physicalConnection = this;
  /** 1 when object names are folded by the getCaseConversionFlags rules. */
  public int nameCaseMode;
  /** 1 when the names in a statement's SQL are folded as nameCaseMode says before they are looked up. */
  public int nameMappingMode;
  /** 1 or 2 when result column details are completed from the tables the SQL names. */
  public int mode;
  /** Nonzero when statements and result sets are made to resume on another server after a failure. */
  public int failoverMode;
  /** The session the statements of this connection are parsed and described in. */
  public ConnectionContext context;
  /** The connection properties from the URL and the caller. */
  public BaseConnectionProperties properties;
  /** Doubles sent as text use Double.toString when set, else the driver's DoubleFormatter. */
  public boolean standardDoubleFormat;
  /** Strings are kept as Unicode on the session rather than in the server's code page. */
  public boolean unicodeStrings;
  /** The server marks the end of a query in its query-status reply. */
  public boolean endOfQueryReported;
  /** Lower-case unquoted, lower-case quoted, upper-case unquoted, upper-case quoted names; Db2 upper-cases unquoted names. */
  private final boolean[] caseConversionFlags = {false, false, true, false};

  public boolean useStandardDouble() {
    return standardDoubleFormat;
  }

  public boolean useStandardDoubleFormat() {
    return standardDoubleFormat;
  }

  public boolean useJavaDoubleFormat() {
    return standardDoubleFormat;
  }

  public boolean useStringDouble() {
    return standardDoubleFormat;
  }

  public boolean useStringDoubles() {
    return standardDoubleFormat;
  }

  public boolean supportsDoubleString() {
    return standardDoubleFormat;
  }

  public boolean useUnicodeStrings() {
    return unicodeStrings;
  }

  public boolean reportsEndOfQuery() {
    return endOfQueryReported;
  }

  /**
   * The code pages of this connection ahead of the built-in table: the CodePageOverride property
   * names a Java charset that then stands for every code page of the server; none without it.
   */
  public CodePageTable.Provider getCodePageProvider() {
    final String override = properties == null ? null : properties.getProperty("CodePageOverride");
    return name -> override == null || override.isEmpty() ? null : CharConverter.forName(override, null);
  }

  public boolean[] getCaseConversionFlags() {
    return caseConversionFlags;
  }

  /** Opens the server session through the product's context. */
  public void openConnection() throws SQLException {
    if (clientContext == null)
      throw new SQLException("No connection class for product " + productId, "08001");
    context = new ConnectionContext(this);
    clientContext.open(this);
  }

  /** Whether the error means the connection to the server is lost (SQLSTATE class 08). */
  public boolean isConnectionFailure(SQLException e) {
    String state = e.getSQLState();
    return state != null && state.startsWith("08");
  }

  /** Marks the connection failed after the handler's call lost it. */
  public void markConnectionFailed(ErrorHandler handler) {
    if (clientContext != null)
      clientContext.connectionState = 1;
  }

  @Override
  public void close() throws SQLException {
    if (context != null)
      context.state = 1;
    if (clientContext != null && clientContext.connectionState != 1) {
      clientContext.connectionState = 1;
      clientContext.close();
    }
  }

  @Override
  public boolean isClosed() {
    return clientContext == null || clientContext.connectionState == 1;
  }

  private void checkOpen() throws SQLException {
    if (isClosed())
      throw exceptions.createException(6009, null, "08003");
  }

  private boolean autoCommit = true;
  private boolean readOnly;
  private String catalog;
  private String schema;
  private int holdability = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
  private int isolation = TRANSACTION_READ_COMMITTED;
  private int networkTimeout;
  private java.util.Map<String, Class<?>> typeMap = new java.util.HashMap<>();
  private final java.util.Properties clientInfo = new java.util.Properties();

  @Override
  public java.sql.Statement createStatement() throws SQLException {
    return createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
  }

  @Override
  public java.sql.Statement createStatement(int type, int concurrency) throws SQLException {
    return createStatement(type, concurrency, holdability);
  }

  @Override
  public java.sql.Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
    checkOpen();
    return ConnectionFactory.creator.createStatement(this, type, concurrency, holdability);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
    return prepareStatement(sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
    return prepareStatement(sql, type, concurrency, holdability);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability)
      throws SQLException {
    checkOpen();
    return ConnectionFactory.creator.createPreparedStatement(this, sql, type, concurrency, holdability, false, null, null);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    checkOpen();
    return ConnectionFactory.creator.createPreparedStatement(this, sql, java.sql.ResultSet.TYPE_FORWARD_ONLY,
        java.sql.ResultSet.CONCUR_READ_ONLY, holdability, false, null, columnNames);
  }

  @Override
  public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
    return prepareCall(sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
  }

  @Override
  public java.sql.CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
    return prepareCall(sql, type, concurrency, holdability);
  }

  @Override
  public java.sql.CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
    checkOpen();
    return ConnectionFactory.creator.createCallableStatement(this, sql, type, concurrency, holdability);
  }

  /** The SQL with its JDBC escapes ({call}, {d}, {fn}...) in the server's syntax. */
  @Override
  public String nativeSQL(String sql) throws SQLException {
    if (sql.indexOf('{') < 0)
      return sql;
    return new SqlStatement(sql, SqlStatement.FLAG_TWO, true, context, exceptions).getTextWithoutMarkers();
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    checkOpen();
    if (autoCommit != this.autoCommit)
      clientContext.setAutoCommit(autoCommit);
    this.autoCommit = autoCommit;
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    checkOpen();
    return autoCommit;
  }

  /** Ends the transaction; its savepoints end with it. */
  @Override
  public void commit() throws SQLException {
    checkOpen();
    clientContext.commit();
    if (savepoints != null)
      savepoints.remove();
  }

  @Override
  public void rollback() throws SQLException {
    checkOpen();
    clientContext.rollback();
    if (savepoints != null)
      savepoints.remove();
  }

  @Override
  public java.sql.DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    return ConnectionFactory.creator.createDatabaseMetaData(this, null);
  }

  @Override public void setReadOnly(boolean readOnly) throws SQLException { checkOpen(); this.readOnly = readOnly; }
  @Override public boolean isReadOnly() throws SQLException { checkOpen(); return readOnly; }
  @Override public void setCatalog(String catalog) throws SQLException { checkOpen(); this.catalog = catalog; }
  @Override public String getCatalog() throws SQLException { checkOpen(); return catalog; }
  /** Sets the server's isolation: UR, CS, RS or RR for the four JDBC levels. */
  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    checkOpen();
    String server = level == TRANSACTION_READ_UNCOMMITTED ? "UR" : level == TRANSACTION_READ_COMMITTED ? "CS"
        : level == TRANSACTION_REPEATABLE_READ ? "RS" : level == TRANSACTION_SERIALIZABLE ? "RR" : null;
    if (server == null)
      throw exceptions.createException(6006, new String[]{Integer.toString(level)}, "HY024");
    runOwnSql("SET CURRENT ISOLATION = " + server);
    isolation = level;
  }
  @Override public int getTransactionIsolation() throws SQLException { checkOpen(); return isolation; }
  /** The warnings of the connect and of the work on the session, kept by the product's context. */
  @Override public java.sql.SQLWarning getWarnings() throws SQLException { checkOpen(); return clientContext.getWarnings(); }
  @Override public void clearWarnings() throws SQLException { checkOpen(); clientContext.clearWarnings(); }
  @Override public java.util.Map<String, Class<?>> getTypeMap() throws SQLException { return typeMap; }
  @Override public void setTypeMap(java.util.Map<String, Class<?>> map) throws SQLException { typeMap = map; }
  @Override public void setHoldability(int holdability) throws SQLException { checkOpen(); this.holdability = holdability; }
  @Override public int getHoldability() throws SQLException { checkOpen(); return holdability; }
  @Override
  public void setSchema(String schema) throws SQLException {
    checkOpen();
    runOwnSql("SET SCHEMA " + quoted(schema));
    this.schema = schema;
  }
  @Override public String getSchema() throws SQLException { checkOpen(); return schema; }
  @Override public void abort(java.util.concurrent.Executor executor) throws SQLException { abortConnection(); }
  @Override
  public void setNetworkTimeout(java.util.concurrent.Executor executor, int ms) throws SQLException {
    checkOpen();
    clientContext.setNetworkTimeout(ms);
    networkTimeout = ms;
  }
  @Override public int getNetworkTimeout() throws SQLException { return networkTimeout; }
  /** Valid when the server answers a query on the session. */
  @Override
  public boolean isValid(int timeout) throws SQLException {
    if (isClosed())
      return false;
    try {
      runOwnSql("VALUES 1");
      return true;
    } catch (SQLException e) {
      return false;
    }
  }
  @Override public void setClientInfo(String name, String value) { if (value == null) clientInfo.remove(name); else clientInfo.setProperty(name, value); }
  @Override public void setClientInfo(java.util.Properties properties) { clientInfo.putAll(properties); }
  @Override public String getClientInfo(String name) throws SQLException { return clientInfo.getProperty(name); }
  @Override public java.util.Properties getClientInfo() throws SQLException { return clientInfo; }

  private SavepointManager savepoints;

  /** Runs one statement of the connection's own (savepoint) SQL. */
  private void runOwnSql(String sql) throws SQLException {
    try (StatementImpl statement = ConnectionFactory.creator.createStatement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY,
        java.sql.ResultSet.CONCUR_READ_ONLY, holdability)) {
      statement.execute(sql);
    }
  }

  /** A savepoint name as a delimited identifier. */
  private static String quoted(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  @Override
  public java.sql.Savepoint setSavepoint() throws SQLException {
    return setSavepoint(null);
  }

  @Override
  public java.sql.Savepoint setSavepoint(String name) throws SQLException {
    checkOpen();
    if (autoCommit)
      throw exceptions.createException(6082, null, "3B001");
    if (savepoints == null)
      savepoints = new SavepointManager(exceptions, this);
    java.sql.Savepoint savepoint = savepoints.createSavepoint(name);
    runOwnSql("SAVEPOINT " + quoted(savepoints.getSavepointName(savepoint)) + " ON ROLLBACK RETAIN CURSORS");
    return savepoint;
  }

  private void checkSavepoint(java.sql.Savepoint savepoint) throws SQLException {
    checkOpen();
    if (savepoints == null || savepoint == null || !savepoints.isValid(savepoint, true))
      throw exceptions.createException(6083, null, "3B001");
  }

  /** Rolls back to the savepoint; the savepoints set after it end. */
  @Override
  public void rollback(java.sql.Savepoint savepoint) throws SQLException {
    checkSavepoint(savepoint);
    runOwnSql("ROLLBACK TO SAVEPOINT " + quoted(savepoints.getSavepointName(savepoint)));
    if (savepoint instanceof SavepointNode && ((SavepointNode) savepoint).next != null)
      savepoints.unlink(((SavepointNode) savepoint).next, true);
  }

  @Override
  public void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
    checkSavepoint(savepoint);
    runOwnSql("RELEASE SAVEPOINT " + quoted(savepoints.getSavepointName(savepoint)));
    savepoints.unlink(savepoint, true);
  }

  /** An empty Clob held on the client, to be filled and sent as a parameter. */
  @Override
  public java.sql.Clob createClob() throws SQLException {
    checkOpen();
    return new NativeClobAdapter(new BufferedClob(exceptions, new com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer()), this, exceptions);
  }

  /** An empty Blob held on the client, to be filled and sent as a parameter. */
  @Override
  public java.sql.Blob createBlob() throws SQLException {
    checkOpen();
    return new BlobAdapter(new BufferedBlob(exceptions, new com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer()), this, exceptions);
  }
  @Override public java.sql.NClob createNClob() throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createNClob", "0A000"); }
  /** An empty, writable SQLXML. */
  @Override
  public java.sql.SQLXML createSQLXML() throws SQLException {
    checkOpen();
    return new SqlXmlValue(exceptions);
  }
  @Override public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createArrayOf", "0A000"); }
  @Override public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException("createStruct", "0A000"); }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (!iface.isInstance(this))
      throw new SQLException("Cannot unwrap to " + iface.getName(), "HY000");
    return iface.cast(this);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }

  /** Drops the session after a failed or timed-out connect; errors while closing are dropped. */
  public void abortConnection() {
    try {
      close();
    } catch (SQLException e) {
      // the connection is given up either way
    }
  }
}
