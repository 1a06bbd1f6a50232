package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.TestDatabase;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.InsertStatement;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.ParameterValue;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.ColumnField;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.CoreConnection;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout.ProtocolStream;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.SocketUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.p014.StreamServerStandIn;

import java.io.StringReader;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GpssLoader's value types and failures, against the stream server stand-in and PostgreSQL.
 */
class GpssLoaderTest {
  private static final String COLUMNS = "b,l,i,s,f,d,n,bo,t,dt,tm,ts,c,z,tm2";
  private static StreamServerStandIn server;

  @BeforeAll
  static void start() throws Exception {
    server = new StreamServerStandIn(0, TestDatabase.HOST + ":" + TestDatabase.PORT);
    try (Connection db = TestDatabase.connect(); Statement st = db.createStatement()) {
      st.execute("DROP TABLE IF EXISTS public.gp_types_test");
      st.execute("CREATE TABLE public.gp_types_test (b bytea, l bigint, i int, s smallint, f real, d double precision,"
          + " n numeric, bo boolean, t text, dt date, tm time, ts timestamp, c text, z text, tm2 time)");
    }
  }

  @AfterAll
  static void stop() {
    server.close();
  }

  private static int[] load(String table, String columns, ParameterRow row) throws Exception {
    BaseConnectionProperties properties = TestDatabase.properties();
    properties.setProperty("streamServerName", TestDatabase.HOST);
    properties.setProperty("streamServerPort", Integer.toString(server.port()));
    CoreConnection core = new CoreConnection(properties);
    try (Socket socket = SocketUtil.createSocket(TestDatabase.HOST, Integer.parseInt(TestDatabase.PORT), properties)) {
      ProtocolStream stream = new ProtocolStream(socket, core);
      stream.startup(TestDatabase.USER, TestDatabase.PASSWORD.toCharArray(), "postgres");
      ObjectList rows = new ObjectList();
      rows.add(row);
      return new GpssLoader(core).load(stream, new InsertStatement(table, columns, row.values.length), rows);
    }
  }

  @Test
  void eachParameterTypeArrivesAsItsValue() throws Exception {
    ParameterValue[] values = {
        new ParameterValue(2, new byte[]{1, (byte) 0xff}), new ParameterValue(3, 9000000000L), new ParameterValue(4, 7),
        new ParameterValue(5, (short) 3), new ParameterValue(6, 1.5f), new ParameterValue(7, 2.25),
        new ParameterValue(8, new BigDecimal("12.345")), new ParameterValue(9, true), new ParameterValue(10, "text"),
        new ParameterValue(11, Date.valueOf("2024-02-29")), new ParameterValue(12, Time.valueOf("13:14:15")),
        new ParameterValue(13, Timestamp.valueOf("2024-01-02 03:04:05.25")), new ParameterValue(18, new StringReader("clob")),
        new ParameterValue(10, null), new ParameterValue(13, Timestamp.valueOf("2024-01-02 06:07:08"))};
    ColumnField[] descriptors = new ColumnField[values.length];
    for (int i = 0; i < descriptors.length; i++) {
      descriptors[i] = new ColumnField("c" + i, i == 14 ? 1083 : 25, 0, 0);
    }

    assertArrayEquals(new int[]{1}, load("public.gp_types_test", COLUMNS, new ParameterRow(values, descriptors)));

    try (Connection db = TestDatabase.connect(); Statement st = db.createStatement();
         ResultSet rs = st.executeQuery("SELECT concat_ws('|', encode(b, 'hex'), l, i, s, f, d, n, bo, t, dt, tm, ts, c,"
             + " z IS NULL, tm2) FROM public.gp_types_test")) {
      rs.next();
      assertEquals("01ff|9000000000|7|3|1.5|2.25|12.345|t|text|2024-02-29|13:14:15|2024-01-02 03:04:05.25|clob|t|06:07:08",
          rs.getString(1));
    }
  }

  @Test
  void aTypeTheStreamServerCannotTakeIsRefused() {
    ParameterValue[] values = {new ParameterValue(99, "x")};
    SQLException e = assertThrows(SQLException.class, () -> load("public.gp_types_test", "t", new ParameterRow(values, null)));
    assertTrue(e.getMessage().startsWith("[7020]"), e.getMessage());
  }

  @Test
  void aTableNotOnTheSearchPathIsReported() {
    ParameterValue[] values = {new ParameterValue(10, "x")};
    SQLException e = assertThrows(SQLException.class, () -> load("gp_no_such_table", "*", new ParameterRow(values, null)));
    assertTrue(e.getMessage().startsWith("[7026]"), e.getMessage());
  }
}
