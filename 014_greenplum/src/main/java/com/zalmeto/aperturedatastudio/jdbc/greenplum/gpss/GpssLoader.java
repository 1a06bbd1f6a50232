/*
 * Loads a list of parameter rows into a Greenplum table through a GPSS gRPC service rather than
 * the regular wire protocol. The constructor resolves the database and GPSS endpoints from
 * connection properties. load then finds the schema, using a catalog query on the existing
 * connection when the table name is unqualified, and runs a fixed sequence: open a channel,
 * connect a session, open the table for insert, write rows in batches, close, disconnect. The
 * channel, stub and session fields are shared state set in that order, and each step needs the
 * ones before it. load's finally block closes the session before shutting the channel even when a
 * step throws.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.InsertStatement;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.ParameterValue;
import com.google.protobuf.ByteString;
import com.google.protobuf.NullValue;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.CloseRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.RowData;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.WriteRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.ConnectRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.ColumnValue;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.DescribeTableRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.GpssGrpc;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.InsertOption;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.OpenRequest;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api.WriteRow;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.ColumnField;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.CoreConnection;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout.ProtocolStream;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.ObjectList;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GpssLoader {
  public GpssLoader(CoreConnection connection) {
    this.connection = connection;
    BaseConnectionProperties properties = connection.properties;

    String gpssHost = properties.get("STREAMSERVERNAME");
    this.serverName = properties.get("SERVERNAME");
    // A blank or missing STREAMSERVERNAME means GPSS is assumed to run on the database host
    // itself.
    this.host = (gpssHost == null || gpssHost.trim().isEmpty()) ? this.serverName : gpssHost;
    this.dbPort = getPortProperty("PORTNUMBER", connection.getDefaultPort());
    this.gpssPort = getPortProperty("STREAMSERVERPORT", 50007);
    this.databaseName = properties.get("DATABASENAME");
  }

  /**
   * Falls back to the default for null, blank, non-numeric or out-of-range values, e.g. "70000" or
   * "abc" give the default and "5432" gives 5432; a value with surrounding spaces such as " 5432"
   * also fails parseInt and gives the default.
   */
  private int getPortProperty(String name, int defaultValue) {
    String value = this.connection.properties.get(name);
    if (value == null || value.trim().isEmpty()) {
      return defaultValue;
    }
    try {
      int port = Integer.parseInt(value);
      if (port > 0 && port < 65536) {
        return port;
      }
      return defaultValue;
    } catch (Exception e) {
      // ignore
    }
    return defaultValue;
  }

  public boolean isSupported() {
    return true;
  }

  /**
   * Returns one update count per row of fieldTuples; the schema is resolved before any gRPC
   * connection is made.
   */
  public int[] load(ProtocolStream out, InsertStatement fireInfo, ObjectList fieldTuples) throws SQLException {
    this.tableName = fireInfo.getTableName();
    // Splits at the first dot only, so "public.orders" gives schema "public" and table "orders",
    // while "a.b.c" gives schema "a" and table "b.c".
    int tableIndex = this.tableName.indexOf('.');
    if (tableIndex > -1) {
      this.schemaName = tableName.substring(0, tableIndex);
      this.tableName = tableName.substring(tableIndex + 1);
    } else {
      this.schemaName = lookupSchema(out);
    }
    logProgress("Connecting to GPSS", "gpssHost", this.host + ":" + this.gpssPort);
    connectToGpss();
    logProgress(null);

    try {
      logProgress("Connecting to Database", "server", this.serverName + ":" + this.dbPort);
      createSession();
      logProgress(null);

      logProgress("Preparing Table", "schema", this.schemaName, "table", this.tableName);
      createTable(fireInfo);
      logProgress(null);

      logProgress("Loading Data", "columns", fireInfo.getParameterCount(), "rows", fieldTuples.size());
      sendRows(fireInfo, fieldTuples);
      logProgress(null);

      logProgress("Closing Statement");
      // Every entry is 1, so count always equals the number of rows sent.
      int[] updateCounts = closeStatement(fieldTuples.size());
      logProgress(null);
      int count = 0;
      for (int updateCount : updateCounts) {
        count += updateCount;
      }
      logProgress("Loaded Data", "rows", count);

      logProgress("Disconnecting from Database");
      // The explicit closes here are repeated in the finally block; the second calls do nothing
      // because each method nulls the fields it checks.
      closeSession();
      logProgress(null);

      logProgress("Disconnecting from GPSS");
      disconnectFromGpss();
      logProgress(null);

      return updateCounts;
    } finally {
      try {
        closeSession();
      } finally {
        disconnectFromGpss();
      }
    }
  }

  private final CoreConnection connection;
  private final String host;
  private final int gpssPort;
  private final String serverName;
  private final String databaseName;
  private final int dbPort;
  private String schemaName;
  private String tableName;

  /**
   * Does nothing, but the callers still build their arguments, such as the host:port strings.
   */
  private void logProgress(String message, Object... parameters) {
    // Progress reporting is disabled.
  }

  /**
   * Sends a simple query ('Q') on the existing connection and picks the matching schema that
   * appears earliest in search_path, with "$user" replaced by the current user. The reply must
   * start with a row description ('T') followed by a data row ('D'); anything else, including no
   * matching table, throws 7026 with the expected and actual message types.
   */
  private String lookupSchema(ProtocolStream out) throws SQLException {
    // Single quotes in the table name are doubled so the name stays inside the SQL literal.
    out.beginMessage('Q')
        .writeString("SELECT TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES T,PG_SETTINGS S WHERE T.TABLE_NAME = '" + this.tableName.replace("'", "''") + "' AND S.NAME = 'search_path' ORDER BY POSITION(T.TABLE_SCHEMA IN REPLACE(S.SETTING, '\"$user\"', CURRENT_USER)) LIMIT 1;");
    out.flush();
    byte firstCode = out.readMessageType();
    String expectingAsString = Character.toString('T');
    if (firstCode == 'T') {
      ColumnField[] ff = out.readRowDescription(this.connection, false);
      expectingAsString = Character.toString('D');
      firstCode = out.readMessageType();
      if (firstCode == 'D') {
        out.readDataRow(ff);
        return ff[0].value.getString(-1, this.connection.exceptions);
      }
    }
    throw this.connection.exceptions.createException(7026, new String[]{expectingAsString, Character.toString((char)firstCode)}, "HY000", 0);
  }


  /**
   * Set by connectToGpss and cleared by disconnectFromGpss; session is set by createSession and
   * cleared by closeSession.
   */
  private ManagedChannel channel = null;
  private GpssGrpc.GpssBlockingStub stub = null;
  private ConnectionConfig session = null;

  private void connectToGpss() {
    // The channel uses plaintext with no TLS, to the GPSS host and port resolved in the
    // constructor.
    this.channel = ManagedChannelBuilder.forAddress(this.host, this.gpssPort)
        .usePlaintext().build();
    this.stub = GpssGrpc.newBlockingStub(this.channel);
  }

  private void disconnectFromGpss() {
    try {
      if (this.channel != null) {
        // Waits up to 7 seconds for in-flight calls to finish; an interrupt is not propagated but
        // the thread's interrupt flag is restored.
        this.channel.shutdown().awaitTermination(7, TimeUnit.SECONDS);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      this.channel = null;
      this.stub = null;
    }
  }

  private void createSession() {
    // Cleared first so that if connect throws, closeSession finds no session and skips the
    // disconnect call.
    this.session = null;
    BaseConnectionProperties properties = connection.properties;
    ConnectRequest.Builder cfgBuilder = ConnectRequest.newBuilder()
        .setHost(this.serverName)
        .setPort(this.dbPort)
        .setDatabase(this.databaseName)
        .setUseSsl(false)
        .setUsername(String.valueOf(properties.getUser()));
    // The password is sent only when it is non-empty; the char array is turned into a String for
    // the request.
    if (properties.getPassword() != null && properties.getPassword().length > 0) {
      cfgBuilder.setPassword(String.valueOf(properties.getPassword()));
    }
    ConnectRequest req = cfgBuilder.build();
    this.session = this.stub.connect(req);
  }

  private void closeSession() {
    try {
      if (this.session != null) {
        this.stub.disconnect(this.session);
      }
    } finally {
      this.session = null;
    }
  }

  /**
   * Opens the target table for insert on the GPSS session with an error limit of zero and no
   * truncation; it does not issue a CREATE TABLE.
   */
  private void createTable(InsertStatement fireInfo) {
    InsertOption.InsertOptionBuilder optionsBuilder = InsertOption.newBuilder()
        .setErrorLimitCount(0L)
        .setErrorLimitPercentage(0)
        .setTruncateTable(false);
    // Each comma-separated piece is sent unchanged; a single "*" is replaced by every column name
    // the server reports for the table.
    String[] names = fireInfo.getColumnList().split(",");
    if (names.length == 1 && "*".equals(names[0])) {
      names = getColumnNames();
    }
    for (String column : names) {
      optionsBuilder.addInsertColumns(column);
    }
    InsertOption options = optionsBuilder.build();
    OpenRequest opRequest = OpenRequest.newBuilder()
        .setConfig(this.session)
        .setSchemaName(this.schemaName)
        .setTableName(this.tableName)
        .setInsertOption(options)
        .build();
    this.stub.open(opRequest);
  }

  /**
   * Reports 1 for each row whatever the server did; a dataSize of 0 gives an empty array.
   */
  private int[] closeStatement(int dataSize) {
    CloseRequest opRequest = CloseRequest.newBuilder()
        .setSession(this.session)
        .build();
    this.stub.close(opRequest);
    int[] counts = new int[dataSize];
    Arrays.fill(counts, 1);
    return counts;
  }

  /**
   * Needs an open session; the names keep the order returned by describeTable.
   */
  private String[] getColumnNames() {
    DescribeTableRequest opRequest = DescribeTableRequest.newBuilder()
        .setSession(this.session)
        .setSchemaName(this.schemaName)
        .setTableName(this.tableName)
        .build();
    List<ColumnInfo> columns =   this.stub.describeTable(opRequest).getColumnsList();
    String[] names = new String[columns.size()];
    int i = 0;
    for (ColumnInfo column : columns) {
      names[i++] = column.getName();
    }
    return names;
  }

  /**
   * Converts each row into a RowData message, one ColumnValue per parameter, and sends the rows in
   * batches of about 4 MB.
   */
  private void sendRows(InsertStatement fireInfo, ObjectList fieldTuples) throws SQLException {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); // ISO_8601 extended
    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS"); // ISO_8601 extended

    // Scratch buffer for reading character streams, grown once to 10000 chars on the first value
    // of type 18.
    char work[] = new char[30];
    int remainingRows = fieldTuples.size();
    int columnCount = fireInfo.getParameterCount();
    int totalBytes = 0;
    List<WriteRow> rows = new ArrayList<>();
    int batch = 0;
    for (int i = 0; i < remainingRows; i++) {
      RowData.Builder rowBuilder = RowData.newBuilder();
      ParameterRow row = (ParameterRow) fieldTuples.get(i);
      ParameterValue[] columns = row.values;
      for (int j = 0; j < columnCount; j++) {
        ParameterValue column = columns[j];
        ColumnValue.Builder valueBuilder = ColumnValue.newBuilder();
        // -1 means no type chosen yet; -9999 marks SQL NULL.
        int type = -1;
        // Check if this is a null value
        if (column.isNull()) {
          type = -9999;
        }
        else {
          // For time (1083) and timetz (1266) column descriptors the value is forced to type 12,
          // overriding the parameter's own type.
          if (row.hasColumnDescriptors()) {
            // time (1083) and timetz (1266) columns are sent as time values
            switch (row.getColumnDescriptor(j).typeOid) {
            case 1083:
            case 1266:
              type = 12;
              break;
            default:
              break;
            }
          }
          if (type == -1) {
            type = column.getType();
          }
        }

        switch (type) {
        case -9999:
          valueBuilder.setNullValue(NullValue.NULL_VALUE);
          break;
        case 2:
          valueBuilder.setBytesValue(ByteString.copyFrom(column.getBytes(Integer.MAX_VALUE, this.connection.exceptions)));
          break;
        case 3:
          valueBuilder.setLongValue(column.getLong(this.connection.exceptions));
          break;
        case 4:
          // Integer values are widened into the long field.
          valueBuilder.setLongValue(column.getInt(this.connection.exceptions));
          break;
        case 5:
          // Short values go into the int field.
          valueBuilder.setIntValue(column.getShort(this.connection.exceptions));
          break;
        case 6:
          // Float values are widened into the double field.
          valueBuilder.setDoubleValue(column.getFloat(this.connection.exceptions));
          break;
        case 7:
          valueBuilder.setDoubleValue(column.getDouble(this.connection.exceptions));
          break;
        case 8:
          // toPlainString avoids exponent notation, e.g. 1E+3 is sent as "1000".
          valueBuilder.setStringValue(column.getBigDecimal(this.connection.exceptions).toPlainString());
          break;
        case 9:
          valueBuilder.setStringValue(column.getBoolean(this.connection.exceptions) ? "true" : "false");
          break;
        case 10:
          // Strings are read with a limit of Integer.MAX_VALUE >> 1 characters.
          valueBuilder.setStringValue(column.getString(Integer.MAX_VALUE >> 1, this.connection.exceptions));
          break;
        case 11:
          valueBuilder.setStringValue(dateFormat.format(column.getDate(this.connection.exceptions)));
          break;
        case 12:
          // Time values are sent as text with millisecond precision.
          valueBuilder.setStringValue(timeFormat.format(column.getTime(this.connection.exceptions)));
          break;
        case 13:
          Timestamp timestamp = column.getTimestamp(this.connection.exceptions);
          // floorDiv keeps pre-1970 times correct because the nanos are always positive: -1500 ms
          // gives seconds -2 and nanos 500000000, i.e. -1.5 s.
          valueBuilder.setTimestampValue(com.google.protobuf.Timestamp.newBuilder()
              .setSeconds(Math.floorDiv(timestamp.getTime(), 1000L)).setNanos(timestamp.getNanos()).build());
          break;
        case 18:
          try {
            Reader reader = column.getCharacterStream(Integer.MAX_VALUE, this.connection.encoding, this.connection.exceptions);
            StringWriter writer = new StringWriter();
            if (work.length < 10000) {
              work = new char[10000];
            }
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = reader.read(work)) > 0) {
              writer.write(work, 0, len);
            }
            valueBuilder.setStringValue(writer.toString());
          } catch (IOException e) {
            throw this.connection.exceptions.createExceptionWithCause(7019, new String[0], "HY000", 0, e);
          }
          break;
        default:
          // Any other type code throws 7020 with the code as its argument.
          throw this.connection.exceptions.createExceptionWithCause(7020, new String[]{Integer.toString(type)}, "HY000", 0, null);
        }
        rowBuilder.addColumns(valueBuilder);
      }
      ByteString rowData = rowBuilder.build().toByteString();
      totalBytes += rowData.size();
      rows.add(WriteRow.newBuilder().setData(rowData).build());
      // A batch is flushed after the last row or once the running size passes 4,000,000 bytes, and
      // the row that crossed the limit goes into that batch; rows of 1,500,000 bytes are therefore
      // sent three at a time. With no rows, no write is made.
      if (i == remainingRows - 1 || totalBytes > 4000000) {
        batch++;
        logProgress("Writing batch", "batch", batch, "rows", rows.size(), "bytes", totalBytes);
        WriteRequest opRequest = WriteRequest.newBuilder()
            .setSession(this.session)
            .addAllRows(rows)
            .build();
        this.stub.write(opRequest);
        rows.clear();
        logProgress(null);
        // Reset together with rows.clear() so that the next batch starts counting from zero.
        totalBytes = 0;
      }
    }
  }
}
