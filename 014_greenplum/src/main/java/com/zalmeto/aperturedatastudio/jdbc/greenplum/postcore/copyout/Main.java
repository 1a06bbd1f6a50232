package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.InsertStatement;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.ParameterValue;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.GpssLoader;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.CoreConnection;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.SocketUtil;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * The start: loads rows into a table through the stream server (gpss) or COPY (direct or
 * parallel writer). Arguments: gpss|direct|parallel TABLE ROW..., each ROW being comma-separated
 * text values (an empty one is NULL). The connection properties (serverName, portNumber,
 * databaseName, user, password, streamServerName, streamServerPort) are system properties.
 */
public final class Main {
  private static final String[] PROPERTIES = {"serverName", "portNumber", "databaseName", "user", "password",
      "streamServerName", "streamServerPort"};

  private Main() {
  }

  public static void main(String[] args) throws Exception {
    BaseConnectionProperties properties = new BaseConnectionProperties();
    for (String name : PROPERTIES) {
      if (System.getProperty(name) != null) {
        properties.setProperty(name, System.getProperty(name));
      }
    }
    List<String[]> rows = Arrays.stream(args, 2, args.length).map(row -> row.split(",", -1)).toList();
    long count = args[0].equals("gpss") ? loadGpss(properties, args[1], rows)
        : copy(properties, args[1], rows, args[0].equals("parallel") ? WriterStrategy.PARALLEL : WriterStrategy.DEFAULT);
    System.out.println(count + " rows loaded into " + args[1]);
  }

  static long loadGpss(BaseConnectionProperties properties, String table, List<String[]> rows) throws SQLException, IOException {
    CoreConnection core = new CoreConnection(properties);
    ObjectList tuples = new ObjectList();
    for (String[] row : rows) {
      tuples.add(new ParameterRow(Arrays.stream(row).map(v -> new ParameterValue(10, v.isEmpty() ? null : v))
          .toArray(ParameterValue[]::new), null));
    }
    String port = properties.get("portNumber");
    try (Socket socket = SocketUtil.createSocket(properties.get("serverName"),
        port == null ? core.getDefaultPort() : Integer.parseInt(port), properties)) {
      ProtocolStream stream = new ProtocolStream(socket, core);
      stream.startup(properties.getUser(), properties.getPassword(), properties.get("databaseName"));
      int[] counts = new GpssLoader(core).load(stream, new InsertStatement(table, "*", rows.isEmpty() ? 0 : rows.get(0).length), tuples);
      return Arrays.stream(counts).sum();
    } catch (DriverException e) {
      throw core.exceptions.wrap(e, "08001");
    }
  }

  static long copy(BaseConnectionProperties properties, String table, List<String[]> rows, WriterStrategy strategy)
      throws SQLException {
    CoreConnection core = new CoreConnection(properties);
    CopyConnection connection = new CopyConnection(core);
    try {
      ProtocolStream stream = new ProtocolStream(connection.socket, core);
      stream.startup(properties.getUser(), properties.getPassword(), properties.get("databaseName"));
      stream.beginMessage('Q').writeString("COPY " + table + " FROM STDIN WITH (FORMAT csv, DELIMITER E'\\x01', QUOTE E'\\x7f')").flush();
      byte type = stream.readMessageType();
      if (type != 'G') {
        throw core.exceptions.createException(7026, new String[]{"G", Character.toString((char) type)}, "HY000", 0);
      }
      CopyDataEncoder encoder = new CopyDataEncoder(core, false);
      for (String[] row : rows) {
        for (int i = 0; i < row.length; i++) {
          if (i > 0) {
            encoder.writeByte((byte) 1);
          }
          encoder.writeUtf8(row[i]);
        }
        encoder.writeByte((byte) '\n');
      }
      byte[] data = encoder.array();
      CopyState state = connection.getCopyState();
      CopyWriter writer = strategy.createWriter(state);
      for (int offset = 0; offset < data.length; ) {
        int count = Math.min(data.length - offset, state.buffer.length - state.byteCount);
        System.arraycopy(data, offset, state.buffer, state.byteCount, count);
        state.byteCount += count;
        offset += count;
        if (state.byteCount == state.buffer.length) {
          writer.writeData(state);
        }
      }
      writer.finish(state);
      stream.beginMessage('c').flush();
      return new ResponseReader(stream).readRowCount();
    } finally {
      connection.close();
    }
  }
}
