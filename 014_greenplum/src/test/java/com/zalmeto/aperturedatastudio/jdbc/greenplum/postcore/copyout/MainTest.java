package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.TestDatabase;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnectionProperties;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import stubs.p014.StreamServerStandIn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start's two paths against PostgreSQL: through the stream server stand-in, and through COPY.
 */
class MainTest {

  @BeforeEach
  void createTable() throws SQLException {
    try (Connection db = TestDatabase.connect(); Statement st = db.createStatement()) {
      st.execute("DROP TABLE IF EXISTS public.gp_load_test");
      st.execute("CREATE TABLE public.gp_load_test (id int, name text)");
    }
  }

  private static List<String> loaded() throws SQLException {
    List<String> rows = new ArrayList<>();
    try (Connection db = TestDatabase.connect(); Statement st = db.createStatement();
         ResultSet rs = st.executeQuery("SELECT id, name FROM public.gp_load_test ORDER BY id")) {
      while (rs.next()) {
        rows.add(rs.getInt(1) + ":" + rs.getString(2));
      }
    }
    return rows;
  }

  @Test
  void gpssLoadsRowsIntoTheTableFoundOnTheSearchPathAndNamesATableTheServerDoesNotHave() throws Exception {
    try (StreamServerStandIn server = new StreamServerStandIn(0, TestDatabase.HOST + ":" + TestDatabase.PORT)) {
      BaseConnectionProperties properties = TestDatabase.properties();
      properties.setProperty("streamServerName", TestDatabase.HOST);
      properties.setProperty("streamServerPort", Integer.toString(server.port()));

      long count = Main.loadGpss(properties, "gp_load_test", List.of(new String[]{"1", "one"}, new String[]{"2", ""}));

      assertEquals(2, count);
      assertEquals(List.of("1:one", "2:null"), loaded());

      Exception e = assertThrows(Exception.class,
          () -> Main.loadGpss(properties, "public.gp_missing", List.<String[]>of(new String[]{"1"})));
      assertTrue(e.getMessage().contains("\"public.gp_missing\" does not exist"), e.getMessage());
    }
  }

  @ParameterizedTest
  @EnumSource(WriterStrategy.class)
  void copyLoadsRowsSpanningSeveralBuffers(WriterStrategy strategy) throws Exception {
    String odd = "a\u0001b\nc\u007fd \u20ac\ud83d\ude00";
    List<String[]> rows = new ArrayList<>();
    rows.add(new String[]{"0", odd});
    for (int i = 1; i < 1000; i++) {
      rows.add(new String[]{Integer.toString(i), "row " + i + " " + "x".repeat(40)});
    }
    rows.add(new String[]{"1000", ""});

    long count = Main.copy(TestDatabase.properties(), "public.gp_load_test", rows, strategy);

    assertEquals(1001, count);
    List<String> loaded = loaded();
    assertEquals("0:" + odd, loaded.get(0));
    assertEquals("999:row 999 " + "x".repeat(40), loaded.get(999));
    assertEquals("1000:null", loaded.get(1000));
  }

  @Test
  void copyIntoAMissingTableReportsTheServerError() {
    SQLException e = assertThrows(SQLException.class,
        () -> Main.copy(TestDatabase.properties(), "public.gp_missing", List.<String[]>of(new String[]{"1"}), WriterStrategy.DEFAULT));
    assertEquals("42P01", e.getSQLState());
  }
}
