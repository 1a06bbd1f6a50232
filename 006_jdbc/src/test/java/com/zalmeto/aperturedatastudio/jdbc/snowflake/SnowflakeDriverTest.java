package com.zalmeto.aperturedatastudio.jdbc.snowflake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.PropertiesAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoadFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseResultSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BulkOperation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.DebugRecordFiles;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Base64;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.p006.SnowflakeStandIn;

/** The driver against the Snowflake stand-in (the real snowflake-jdbc driver over loopback HTTP). */
class SnowflakeDriverTest {
    private static SnowflakeStandIn service;

    @BeforeAll
    static void start() throws Exception {
        service = new SnowflakeStandIn(0, "tester", "secret");
        service.setOAuthClient("app", "appsecret");
        Class.forName(SnowflakeDriver.class.getName());
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    private static Connection connect(String database) throws Exception {
        return DriverManager.getConnection("jdbc:zalmeto:snowflake:;AccountName=" + service.accountSetting("acct")
            + ";DatabaseName=" + database + ";Schema=PUBLIC", "tester", "secret");
    }

    /** Connect, DDL and INSERT, a prepared UPDATE, SELECT rows. */
    @Test
    void connectAndQuery() throws Exception {
        try (Connection c = connect("JOB1"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE ITEMS(ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(10,2))");
            assertEquals(2, st.executeUpdate("INSERT INTO ITEMS VALUES (1, 'pen', 1.50), (2, 'ink', NULL)"));
            try (PreparedStatement ps = c.prepareStatement("UPDATE ITEMS SET NAME = ? WHERE ID = ?")) {
                ps.setString(1, "nib");
                ps.setInt(2, 2);
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = st.executeQuery("SELECT ID, NAME, PRICE FROM ITEMS ORDER BY ID")) {
                assertFalse(rs.getMetaData().isCurrency(2));
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals("pen", rs.getString(2));
                assertEquals("1.50", rs.getBigDecimal(3).toPlainString());
                assertEquals(new java.math.BigDecimal("1.50"), rs.getObject(3));
                assertTrue(rs.next());
                assertEquals("nib", rs.getString("NAME"));
                assertNull(rs.getBigDecimal(3));
                assertFalse(rs.next());
            }
            try (ResultSet rs = st.executeQuery("SELECT TIMESTAMP '2020-01-02 03:04:05.5', DATE '2021-03-04', X'0102'")) {
                assertTrue(rs.next());
                assertEquals("2020-01-02 03:04:05.500000000", rs.getString(1));
                assertEquals(java.sql.Date.valueOf("2021-03-04"), rs.getDate(2));
                assertEquals(java.sql.Timestamp.valueOf("2020-01-02 03:04:05.5"), rs.getObject(1));
                assertEquals(java.sql.Date.class, rs.getObject(2).getClass());
                assertArrayEquals(new byte[] {1, 2}, (byte[]) rs.getObject(3));
            }
        }
    }

    /** A prepared UPDATE that matches no row counts 0. */
    @Test
    void preparedUpdateOfNoRow() throws Exception {
        try (Connection c = connect("DML"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE T(ID INT)");
            try (PreparedStatement ps = c.prepareStatement("UPDATE T SET ID = ? WHERE ID = 5")) {
                ps.setInt(1, 6);
                assertEquals(0, ps.executeUpdate());
            }
        }
    }

    /** DatabaseMetaData through DDMETADATA requests. */
    @Test
    void metaData() throws Exception {
        try (Connection c = connect("JOB2"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE ORDERS(ID INT NOT NULL, NOTE VARCHAR(30))");
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, "ORD%", null)) {
                assertTrue(rs.next());
                assertEquals("JOB2", rs.getString("TABLE_CAT"));
                assertEquals("PUBLIC", rs.getString("TABLE_SCHEM"));
                assertEquals("ORDERS", rs.getString("TABLE_NAME"));
                assertEquals("TABLE", rs.getString("TABLE_TYPE"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getColumns("JOB2", "PUBLIC", "ORDERS", null)) {
                assertTrue(rs.next());
                assertEquals("ID", rs.getString("COLUMN_NAME"));
                assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
                assertTrue(rs.next());
                assertEquals("NOTE", rs.getString("COLUMN_NAME"));
                assertEquals(java.sql.Types.VARCHAR, rs.getInt("DATA_TYPE"));
                assertEquals(30, rs.getInt("COLUMN_SIZE"));
                assertFalse(rs.next());
            }
            try (ResultSet rs = md.getTables(null, null, "ORD%", new String[] {"TABLE"})) {
                assertTrue(rs.next());
                assertEquals("ORDERS", rs.getString("TABLE_NAME"));
            }
        }
    }

    /** A metadata request run as a statement does not leave its session as the thread's current one. */
    @Test
    void metaDataReleasesCurrentSession() throws Exception {
        try (Connection c = connect("CURRENT")) {
            c.createStatement().executeQuery("DDMETADATA catalogs()").close();
            assertNull(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session.current());
        }
    }

    /** Password sign-on; the service refuses a wrong password and the error reaches the caller. */
    @Test
    void wrongPasswordRefused() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:zalmeto:snowflake:;AccountName="
            + service.accountSetting("acct") + ";DatabaseName=JOB3", "tester", "wrong"));
        assertTrue(String.valueOf(e.getMessage()).contains("Incorrect username or password"), e.getMessage());
    }

    /** Key-pair sign-on; the service checks the JWT signed with the key in PrivateKeyFile. */
    @Test
    void keyPairSignOn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        service.setPublicKey(keys.getPublic());
        Path pem = Files.createTempFile("key", ".p8");
        Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        try (Connection c = DriverManager.getConnection("jdbc:zalmeto:snowflake:;AccountName=" + service.accountSetting("acct")
                + ";DatabaseName=JOB3;AuthenticationMethod=KeyPair;PrivateKeyFile=" + pem, "tester", null);
             ResultSet rs = c.createStatement().executeQuery("SELECT 6 * 7")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        } finally {
            Files.delete(pem);
        }
    }

    /** KeyPair sign-on without a key file or key content is refused, after another connection too. */
    @Test
    void keyPairWithoutKeyRefused() throws Exception {
        connect("NOKEY").close();
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:zalmeto:snowflake:;AccountName="
            + service.accountSetting("acct") + ";DatabaseName=NOKEY;AuthenticationMethod=KeyPair", "tester", null));
        assertEquals(-11204, e.getErrorCode(), e.getMessage());
    }

    /** The command line without arguments names the driver. */
    @Test
    void mainPrintsName() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            SnowflakeDriver.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        assertTrue(out.toString("UTF-8").startsWith("Snowflake"), out.toString("UTF-8"));
    }

    /**
     * A recording written with a password: each record's key comes from the password and a random
     * salt of its own, stored after the IV under the marker rec2, so one password gives other keys
     * in every file; --rectozip reads such records to the end of the file, and still reads a
     * recording written before, whose records were encrypted with the all-zero salt.
     */
    @Test
    void encryptedRecordingsCarryTheirOwnSalt(@TempDir Path dir) throws Exception {
        Method append = DebugRecordFiles.class.getDeclaredMethod("appendRecord", File.class, String.class, int.class,
            ByteBuilder.class);
        append.setAccessible(true);
        String snapshot = "01234567-89ab-cdef-0123-456789abcdef 2024-05-06T07:08:09.123+0000 3\nGET http://h/items/1\n\n"
            + "200 HTTP/1.1 OK\n\n{\"id\":1}";
        byte[][] salts = new byte[2][];
        for (int i = 0; i < 2; i++) {
            File rec = dir.resolve("r" + i + ".rec").toFile();
            ByteBuilder entry = new ByteBuilder();
            entry.append(snapshot);
            append.invoke(null, rec, "pw1", 1, entry);
            byte[] bytes = Files.readAllBytes(rec.toPath());
            assertEquals("rec2", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
            salts[i] = Arrays.copyOfRange(bytes, 28, 44);
            assertEquals(snapshot, recordedSnapshot(rec.toPath(), dir.resolve("r" + i + ".zip")));
        }
        assertFalse(Arrays.equals(salts[0], salts[1]));
        Path unsalted = dir.resolve("unsalted.rec");
        try (InputStream in = getClass().getResourceAsStream("unsalted.rec")) {
            Files.copy(in, unsalted);
        }
        assertEquals(snapshot, recordedSnapshot(unsalted, dir.resolve("unsalted.zip")));
    }

    /** Converts the recording with password pw1, and answers its snapshot 1. */
    private static String recordedSnapshot(Path rec, Path zip) throws Exception {
        DebugRecordFiles.convertRecordToZip(rec.toString(), "pw1", zip.toString());
        try (ZipFile z = new ZipFile(zip.toFile())) {
            return new String(z.getInputStream(z.getEntry("20240506-070809123/snapshot.00001.txt")).readAllBytes(),
                StandardCharsets.UTF_8);
        }
    }

    /** The host API reads the driver's properties with their defaults, without issues. */
    @Test
    void driverProperties() throws Exception {
        SnowflakeDriver driver = (SnowflakeDriver) DriverManager.getDriver("jdbc:zalmeto:snowflake:");
        Map<String, IssueAPI> issues = new HashMap<>();
        PropertiesAPI props = driver.getDriverProperties("", issues);
        assertTrue(issues.isEmpty(), issues.toString());
        assertNotNull(((ConnectionOptions) props).getInteger("IntegerFieldMapping"));
    }

    /** The configuration UI serves its page at the launch path, and the page's connection test answers. */
    @Test
    void configurationPage() throws Exception {
        SnowflakeDriver driver = (SnowflakeDriver) DriverManager.getDriver("jdbc:zalmeto:snowflake:");
        ResponseAPI page = driver.executeGetForUI("/jdbc.html");
        assertEquals(200, page.getStatus());
        assertTrue(new String((byte[]) page.getEntity(), StandardCharsets.UTF_8).contains("'validate'"));
        String dv = ";AccountName=" + service.accountSetting("acct") + ";DatabaseName=JOB4;Schema=PUBLIC;User=tester;Password=secret";
        ResponseAPI test = driver.executePostForUI("/connect", ("dv=" + URLEncoder.encode(dv, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        String answer = new String((byte[]) test.getEntity(), StandardCharsets.UTF_8);
        assertTrue(new JSONObject(answer).getBoolean("success"), answer);
    }

    /** DATE, TIMESTAMP and TIME parameters are bound as the source driver takes them. */
    @Test
    void dateTimeParameters() throws Exception {
        try (Connection c = connect("PARAMS"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE EVENTS(D DATE, TS TIMESTAMP, T TIME)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO EVENTS VALUES (?, ?, ?)")) {
                ps.setDate(1, java.sql.Date.valueOf("2021-02-03"));
                ps.setTimestamp(2, java.sql.Timestamp.valueOf("2021-02-03 04:05:06.5"));
                ps.setTime(3, java.sql.Time.valueOf("10:11:12"));
                assertEquals(1, ps.executeUpdate());
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT TS, T FROM EVENTS WHERE D = ?")) {
                ps.setDate(1, java.sql.Date.valueOf("2021-02-03"));
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals(java.sql.Timestamp.valueOf("2021-02-03 04:05:06.5"), rs.getTimestamp(1));
                assertEquals(java.sql.Time.valueOf("10:11:12"), rs.getTime(2));
            }
        }
    }

    /** A BigInteger parameter keeps its value in a wide DECIMAL column. */
    @Test
    void bigIntegerParameter() throws Exception {
        try (Connection c = connect("BIGINT"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE N(V DECIMAL(30,0))");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO N VALUES (?)")) {
                ps.setObject(1, new java.math.BigInteger("123456789012345678901234"));
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = st.executeQuery("SELECT V FROM N")) {
                assertTrue(rs.next());
                assertEquals("123456789012345678901234", rs.getBigDecimal(1).toPlainString());
            }
        }
    }

    /**
     * With autocommit off, rollback undoes and commit keeps the work on the service; a stricter
     * isolation level than the service runs at is refused.
     */
    @Test
    void transactions() throws Exception {
        try (Connection c = connect("TX"); Statement st = c.createStatement()) {
            assertThrows(SQLException.class, () -> c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE));
            st.execute("CREATE TABLE T(ID INT)");
            c.setAutoCommit(false);
            st.executeUpdate("INSERT INTO T VALUES (1)");
            c.rollback();
            st.executeUpdate("INSERT INTO T VALUES (2)");
            c.commit();
            try (Connection other = connect("TX"); ResultSet rs = other.createStatement().executeQuery("SELECT COUNT(*) FROM T")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
            c.setAutoCommit(true);
            try (ResultSet rs = st.executeQuery("SELECT ID FROM T")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }

    /** setMaxRows limits the rows of a pass-through query. */
    @Test
    void maxRows() throws Exception {
        try (Connection c = connect("ROWS"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE T(ID INT)");
            st.executeUpdate("INSERT INTO T VALUES (1), (2), (3)");
            st.setMaxRows(2);
            try (ResultSet rs = st.executeQuery("SELECT ID FROM T")) {
                assertTrue(rs.next() && rs.next());
                assertFalse(rs.next());
            }
        }
    }

    /** Past the end of rows whose count was not known, next stays there and previous reaches the last row. */
    @Test
    void pastTheEndOfUnknownRowCount() throws Exception {
        ResultSet rs = new BaseResultSet() {
            @Override protected boolean fetchRow(int row) { return row <= 2; }
            @Override public int getResultSetType() { return TYPE_SCROLL_INSENSITIVE; }
        };
        assertTrue(rs.next() && rs.next());
        assertFalse(rs.next() || rs.next());
        assertTrue(rs.previous());
        assertEquals(2, rs.getRow());
    }

    /** With a FetchSize the rows loaded on a separate thread come back, all of them. */
    @Test
    void fetchSize() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:zalmeto:snowflake:;AccountName=" + service.accountSetting("acct")
                + ";DatabaseName=FETCH;FetchSize=2", "tester", "secret"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE T(ID INT)");
            st.executeUpdate("INSERT INTO T VALUES (1), (2), (3), (4), (5)");
            try (ResultSet rs = st.executeQuery("SELECT ID FROM T ORDER BY ID")) {
                for (int i = 1; i <= 5; i++) {
                    assertTrue(rs.next());
                    assertEquals(i, rs.getInt(1));
                }
                assertFalse(rs.next());
            }
        }
    }

    /** OAuth2 without AccessToken fetches the token from TokenURI and signs on with it. */
    @Test
    void oauth2() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:zalmeto:snowflake:;AccountName=" + service.accountSetting("acct")
                + ";DatabaseName=OAUTH;User=tester;AuthenticationMethod=OAuth2;ClientID=app;ClientSecret=appsecret;TokenURI=http://127.0.0.1:"
                + service.getPort() + "/oauth/token-request");
             ResultSet rs = c.createStatement().executeQuery("SELECT 1")) {
            assertTrue(rs.next());
        }
    }

    /** A browser login that never comes back fails once the OAuth timeout the host set has passed. */
    @Test
    void oauthLoginWaitEnds() throws Exception {
        SnowflakeDriver driver = (SnowflakeDriver) DriverManager.getDriver("jdbc:zalmeto:snowflake:");
        driver.enableOAuthForUI(300);
        String dv = ";AccountName=" + service.accountSetting("acct") + ";AuthenticationMethod=OAuth2;ClientID=app;ClientSecret=appsecret"
            + ";AuthURI=http://127.0.0.1:" + service.getPort() + "/oauth/authorize;TokenURI=http://127.0.0.1:" + service.getPort() + "/oauth/token-request";
        driver.executePostForUI("/oauth2", ("dv=" + URLEncoder.encode(dv, StandardCharsets.UTF_8) + "&ru="
            + URLEncoder.encode("http://localhost:1/login", StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        ResponseAPI answer = assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> driver.executePostForUI("/oauth2", "oAuthID=%2Flogin".getBytes(StandardCharsets.UTF_8)));
        assertTrue(new JSONObject(new String((byte[]) answer.getEntity(), StandardCharsets.UTF_8)).has("err"));
    }

    /** The host API's schema requests are answered from the map, not sent to the service. */
    @Test
    void schemaHandler() throws Exception {
        SnowflakeDriver driver = (SnowflakeDriver) DriverManager.getDriver("jdbc:zalmeto:snowflake:");
        String dv = URLEncoder.encode(";AccountName=" + service.accountSetting("acct") + ";DatabaseName=HOST;User=tester;Password=secret",
            StandardCharsets.UTF_8);
        for (String[] request : new String[][] {{"/sample", "entityList"}, {"/entityDetails", "details"}, {"/entityRelations", "entityList"}}) {
            ResponseAPI answer = driver.executePostForUI(request[0], ("dv=" + dv + "&entityNames=T").getBytes(StandardCharsets.UTF_8));
            JSONObject json = new JSONObject(new String((byte[]) answer.getEntity(), StandardCharsets.UTF_8));
            assertTrue(json.has(request[1]) && !json.has("error"), request[0] + ": " + json);
        }
    }

    /** A bulk load reaches the session, whose source takes no bulk jobs. */
    @Test
    void bulkLoadRefused() throws Exception {
        try (Connection c = connect("BULK"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE T(ID INT)");
            BulkOperation load = (BulkOperation) DDBulkLoadFactory.getInstance(c);
            load.setTableName("T");
            SQLException e = assertThrows(SQLException.class, () -> load.load(st.executeQuery("SELECT 1")));
            assertEquals("0A000", e.getSQLState(), e.getMessage());
        }
    }

    /** The driver's properties, the service's version and URL. */
    @Test
    void propertyInfoVersionAndUrl() throws Exception {
        DriverPropertyInfo[] infos = DriverManager.getDriver("jdbc:zalmeto:snowflake:")
            .getPropertyInfo("jdbc:zalmeto:snowflake:;DatabaseName=DB9", new Properties());
        assertTrue(Arrays.stream(infos).anyMatch(i -> i.name.equals("AccountName")));
        assertTrue(Arrays.stream(infos).anyMatch(i -> i.name.equals("DatabaseName") && "DB9".equals(i.value)));
        try (Connection c = connect("VERSION")) {
            assertEquals("1.0.0", c.getMetaData().getDatabaseProductVersion());
            assertTrue(c.getMetaData().getURL().startsWith("jdbc:snowflake://127.0.0.1:" + service.getPort()), c.getMetaData().getURL());
        }
    }

    /** Primary, imported and exported keys come from the service's SHOW PRIMARY/IMPORTED/EXPORTED KEYS. */
    @Test
    void keys() throws Exception {
        try (Connection c = connect("KEYS"); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE CUST(ID INT PRIMARY KEY)");
            st.execute("CREATE TABLE ORD(ID INT PRIMARY KEY, CUST_ID INT REFERENCES CUST(ID))");
            try (ResultSet rs = c.getMetaData().getPrimaryKeys("KEYS", "PUBLIC", "CUST")) {
                assertTrue(rs.next());
                assertEquals("ID", rs.getString("COLUMN_NAME"));
            }
            try (ResultSet rs = c.getMetaData().getImportedKeys("KEYS", "PUBLIC", "ORD")) {
                assertTrue(rs.next());
                assertEquals("CUST", rs.getString("PKTABLE_NAME"));
                assertEquals("CUST_ID", rs.getString("FKCOLUMN_NAME"));
            }
            try (ResultSet rs = c.getMetaData().getExportedKeys("KEYS", "PUBLIC", "CUST")) {
                assertTrue(rs.next());
                assertEquals("ORD", rs.getString("FKTABLE_NAME"));
            }
        }
    }
}
