package com.zalmeto.aperturedatastudio.jdbc.hive;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbcx.hive.base.BaseXid;
import com.zalmeto.aperturedatastudio.jdbcx.hive.honeycomb.HoneycombConnectionProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.p003.HiveServer2StandIn;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/** The driver through DriverManager against the HiveServer2 stand-in (SASL PLAIN socket and HTTP). */
class HiveDriverTest {
    static HiveServer2StandIn socket, http;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        socket = new HiveServer2StandIn("u", "p", null).start(0, false);
        http = new HiveServer2StandIn("u", "p", null).start(0, true);
        url = "jdbc:zalmeto:hive://localhost:" + socket.port + ";user=u;password=p;loginTimeout=10";
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute("create schema sales");
            s.execute("create table sales.orders (id int primary key, name varchar(20), amt decimal(10,2), ts timestamp)");
            s.execute("insert into sales.orders values (1, 'O''Hara', 12.50, '2024-01-02 03:04:05.123'), (2, 'Ng', 3.00, null)");
            s.execute("create view sales.numbers (x) as select * from system_range(1, 100000000000)");
        }
    }

    @AfterAll
    static void stop() {
        socket.close();
        http.close();
    }

    private static List<String> column(ResultSet rs, int column) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) values.add(rs.getString(column));
        return values;
    }

    @Test
    void logsInOverSocketAndHttpAndQueries() throws Exception {
        SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("password=p", "password=x")));
        assertEquals(7011, refused.getErrorCode());
        try (Connection c = DriverManager.getConnection(url);
             PreparedStatement ps = c.prepareStatement("select id, amt from sales.orders where name = ?")) {
            ps.setString(1, "O'Hara");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals("12.50", rs.getBigDecimal(2).toPlainString());
                assertFalse(rs.next());
            }
        }
        try (Connection c = DriverManager.getConnection("jdbc:zalmeto:hive://localhost:" + http.port + ";transportMode=http;httpPath=cliservice;user=u;password=p");
             ResultSet rs = c.createStatement().executeQuery("select 7 as c1, 'seven' as c2")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            assertEquals("seven", rs.getString("c2"));
        }
    }

    @Test
    void timestampColumnsRead() throws Exception {
        try (Connection c = DriverManager.getConnection(url);
             ResultSet rs = c.createStatement().executeQuery("select ts from sales.orders order by id")) {
            assertTrue(rs.next());
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123"), rs.getTimestamp(1));
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123"), rs.getObject(1));
            assertTrue(rs.next());
            assertNull(rs.getTimestamp("ts"));
        }
    }

    @Test
    void databaseNameSelectsTheSchema() throws Exception {
        try (Connection c = DriverManager.getConnection(url + ";databaseName=sales");
             ResultSet rs = c.createStatement().executeQuery("select count(*) from orders")) {
            assertEquals("sales", c.getSchema());
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            c.setSchema("default");
            assertEquals("default", c.getSchema());
        }
    }

    @Test
    void cancelAndQueryTimeoutStopTheQuery() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            Thread canceller = new Thread(() -> {
                try {
                    Thread.sleep(500);
                    s.cancel();
                } catch (Exception e) {
                    // the assertion below fails
                }
            });
            canceller.start();
            SQLException cancelled = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertThrows(SQLException.class, () -> s.executeQuery("select sum(x) from sales.numbers")));
            assertEquals("HY008", cancelled.getSQLState());
            s.setQueryTimeout(1);
            SQLException timedOut = assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> assertThrows(SQLException.class, () -> s.executeQuery("select sum(x) from sales.numbers")));
            assertEquals("HY008", timedOut.getSQLState());
            ResultSet rs = s.executeQuery("select count(*) from sales.orders");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    void decimalAbove2To53ReadsAsItsLong() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute("create table big (d decimal(22,2))");
            s.execute("insert into big values (9007199254740993.00)");
            ResultSet rs = s.executeQuery("select d from big");
            assertTrue(rs.next());
            assertEquals(9007199254740993L, rs.getLong(1));
        }
    }

    @Test
    void metadataCallsAnswer() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            DatabaseMetaData md = c.getMetaData();
            ResultSet rs = md.getColumns(null, "sales", "orders", "ts");
            assertTrue(rs.next());
            assertEquals("timestamp", rs.getString("TYPE_NAME"));
            assertEquals(29, rs.getInt("COLUMN_SIZE"));
            assertNull(rs.getString("IS_GENERATEDCOLUMN"));
            assertTrue(column(md.getSchemas(), 1).contains("sales"));
            assertEquals(List.of("sales"), column(md.getSchemas(null, "sal%"), 1));
            rs = md.getPrimaryKeys(null, "sales", "orders");
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getInt("KEY_SEQ"));
            assertEquals(List.of("numbers", "orders"), column(md.getTables(null, "sales", "%", null), 3));
            assertEquals(List.of("numbers"), column(md.getTables(null, "sales", "%", new String[] {"VIEW"}), 3));
            rs = md.getTables(null, "sales", "numbers", null);
            assertTrue(rs.next());
            assertEquals("VIEW", rs.getString("TABLE_TYPE"));
        }
        try (Connection c = DriverManager.getConnection(url + ";catalogMode=query")) {
            ResultSet rs = c.getMetaData().getCatalogs();
            assertEquals("TABLE_CAT", rs.getMetaData().getColumnName(1));
            assertFalse(rs.next());
            assertEquals(List.of("numbers", "orders"), column(c.getMetaData().getTables(null, "sales", "%", null), 3).stream().sorted().toList());
        }
    }

    @Test
    void closingATableListingPartWayRestoresTheSchema() throws Exception {
        try (Connection c = DriverManager.getConnection(url + ";databaseName=sales")) {
            ResultSet rs = c.getMetaData().getTables(null, "%", "%", null);
            assertTrue(rs.next());
            rs.close();
            assertEquals("sales", c.getSchema());
        }
    }

    @Test
    void escapesAreTranslated() throws Exception {
        try (Connection c = DriverManager.getConnection(url + ";databaseName=sales")) {
            String sql = "select {fn ucase(name)}, {fn ifnull(ts, {ts '2000-01-01 00:00:00'})} from orders where id < {fn length({d '2024-01-02'})} order by id";
            assertEquals("select UPPER(name), NVL(ts, '2000-01-01 00:00:00') from orders orders where id < LENGTH('2024-01-02') order by id", c.nativeSQL(sql));
            ResultSet rs = c.createStatement().executeQuery(sql);
            assertEquals(List.of("O'HARA", "NG"), column(rs, 1));
        }
    }

    @Test
    void batchInsertsItsRows() throws Exception {
        try (Connection c = DriverManager.getConnection(url + ";databaseName=sales"); Statement s = c.createStatement()) {
            s.execute("create table items (id int, label varchar(10))");
            PreparedStatement ps = c.prepareStatement("insert into items (id, label) values (?, ?)");
            for (int i = 1; i <= 3; i++) {
                ps.setInt(1, i);
                ps.setString(2, "it's " + i);
                ps.addBatch();
            }
            assertArrayEquals(new int[] {Statement.SUCCESS_NO_INFO, Statement.SUCCESS_NO_INFO, Statement.SUCCESS_NO_INFO}, ps.executeBatch());
            ps.setInt(1, 4);
            ps.setString(2, "four");
            ps.executeUpdate();
            assertEquals(List.of("it's 1", "it's 2", "it's 3", "four"), column(s.executeQuery("select label from items order by id"), 1));
        }
    }

    @Test
    void batchWithAFunctionAroundTheLastMarker() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute("create table upper_items (id int, label varchar(10))");
            PreparedStatement ps = c.prepareStatement("insert into upper_items (id, label) values (?, upper(?))");
            for (int i = 1; i <= 2; i++) {
                ps.setInt(1, i);
                ps.setString(2, "v" + i);
                ps.addBatch();
            }
            ps.executeBatch();
            assertEquals(List.of("V1", "V2"), column(s.executeQuery("select label from upper_items order by id"), 1));
        }
    }

    @Test
    void batchOfTextAndParameterRowsRunsEach() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute("create table mixed (id int, label varchar(10))");
            PreparedStatement ps = c.prepareStatement("insert into mixed (id, label) values (?, ?)");
            ps.addBatch("insert into mixed (id, label) values (1, 'text')");
            ps.setInt(1, 2);
            ps.setString(2, "row");
            ps.addBatch();
            ps.executeBatch();
            ps.setInt(1, 3);
            ps.setString(2, "after");
            ps.executeUpdate();
            assertEquals(List.of("text", "row", "after"), column(s.executeQuery("select label from mixed order by id"), 1));
        }
    }

    @Test
    void timestampWithCalendarIsWrittenInItsZone() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            s.execute("create table zoned (id int, ts timestamp)");
            PreparedStatement ps = c.prepareStatement("insert into zoned (id, ts) values (1, ?)");
            Timestamp t = Timestamp.valueOf("2024-01-02 03:04:05");
            String zone = TimeZone.getDefault().getID().equals("Asia/Tokyo") ? "UTC" : "Asia/Tokyo";
            ps.setTimestamp(1, t, Calendar.getInstance(TimeZone.getTimeZone(zone)));
            ps.executeUpdate();
            ResultSet rs = s.executeQuery("select ts from zoned");
            assertTrue(rs.next());
            assertEquals(Timestamp.valueOf(LocalDateTime.ofInstant(t.toInstant(), ZoneId.of(zone))), rs.getTimestamp(1));
        }
    }

    @Test
    void delegationTokensComeFromTheServer() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            BaseConnection hive = c.unwrap(BaseConnection.class);
            String token = hive.getDelegationToken("u", "u");
            assertNotNull(token);
            hive.renewDelegationToken(token);
            hive.cancelDelegationToken(token);
            assertThrows(SQLException.class, () -> hive.renewDelegationToken(token));
        }
    }

    @Test
    void xaDataSourceHandsOutItsConnectionAndResource() throws Exception {
        HoneycombConnectionProperties ds = new HoneycombConnectionProperties();
        ds.setServerName("localhost");
        ds.setPortNumber(socket.port);
        ds.setUser("u");
        ds.setPassword("p");
        ds.setDatabaseName("sales");
        XAConnection xa = ds.getXAConnection();
        XAResource resource = xa.getXAResource();
        Xid xid = new BaseXid(1, new byte[] {1}, new byte[] {2});
        resource.start(xid, XAResource.TMNOFLAGS);
        ResultSet rs = xa.getConnection().createStatement().executeQuery("select count(*) from orders");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        resource.end(xid, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, resource.prepare(xid));
        resource.commit(xid, false);
        xa.close();
        assertTrue(xa.getConnection().isClosed());
    }
}
