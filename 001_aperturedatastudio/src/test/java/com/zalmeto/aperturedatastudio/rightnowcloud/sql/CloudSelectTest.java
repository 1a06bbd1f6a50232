package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.p001.ServiceCloudStandIn;

/**
 * Connect, schema, SELECT, the tables' metadata, changes, CALL and bulk load through DriverManager
 * (and a data source), against the Oracle Service Cloud stand-in (reached through the loginurl
 * setting) with its bundled schema: Incident 1 Alice, 2 Bob, 3 Carol, Contact, Incident.Transactions.
 */
class CloudSelectTest {

    ServiceCloudStandIn server;
    @TempDir
    Path dir;

    @BeforeEach
    void startService() throws Exception {
        List<String> schema = new String(ServiceCloudStandIn.class.getResourceAsStream("servicecloud.schema").readAllBytes(),
            StandardCharsets.UTF_8).lines().toList();
        server = new ServiceCloudStandIn(0, schema, "u", "p");
    }

    @AfterEach
    void stopService() {
        server.stop();
    }

    Connection connect() throws Exception {
        return connect(new Properties());
    }

    Connection connect(Properties info) throws Exception {
        info.setProperty("user", "u");
        info.setProperty("password", "p");
        info.setProperty("loginurl", "http://127.0.0.1:" + server.getPort());
        info.setProperty("databasename", dir.resolve("db").toString());
        return DriverManager.getConnection("jdbc:zalmeto:oracleservicecloud:", info);
    }

    static List<Object[]> rows(ResultSet set) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        while (set.next()) {
            Object[] row = new Object[set.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = set.getObject(i + 1);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Connect reads the metadata; SELECT reads the rows with QueryCSV, passing the condition on to
     * the service and applying it to the rows it gets.
     */
    @Test
    void selectReadsTheRowsOfTheServiceAndAppliesTheCondition() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            ResultSet set = statement.executeQuery("SELECT ID, SUBJECT FROM INCIDENT WHERE ID > 1 AND SUBJECT <> 'Carol'");

            assertEquals("SUBJECT", set.getMetaData().getColumnLabel(2));
            List<Object[]> rows = rows(set);
            assertEquals(1, rows.size());
            assertEquals(2L, ((Number) rows.get(0)[0]).longValue());
            assertEquals("Bob", rows.get(0)[1]);
        }
    }

    /** A prepared statement runs again with each value of its parameter. */
    @Test
    void preparedStatementTakesItsParameter() throws Exception {
        try (Connection connection = connect();
                PreparedStatement statement = connection.prepareStatement("SELECT SUBJECT FROM INCIDENT WHERE ID = ?")) {
            statement.setInt(1, 3);
            assertArrayEquals(new Object[] { "Carol" }, rows(statement.executeQuery()).get(0));
            statement.setLong(1, 1);
            List<Object[]> rows = rows(statement.executeQuery());
            assertEquals(1, rows.size());
            assertEquals("Alice", rows.get(0)[0]);
            statement.clearParameters();
            assertEquals("07002", assertThrows(SQLException.class, statement::executeQuery).getSQLState());
        }
    }

    /** ORDER BY, DESC and LIMIT are applied by the engine to the rows of the service. */
    @Test
    void orderByAndLimitAreAppliedToTheRows() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            List<Object[]> rows = rows(statement.executeQuery("SELECT SUBJECT FROM INCIDENT ORDER BY ID DESC LIMIT 2"));

            assertEquals(2, rows.size());
            assertArrayEquals(new Object[] { "Carol" }, rows.get(0));
            assertArrayEquals(new Object[] { "Bob" }, rows.get(1));
        }
    }

    /**
     * A table or column the schema does not hold, and text that is no SQL, give SQLExceptions with
     * the engine's codes, their messages and SQLSTATEs.
     */
    @Test
    void unknownTableAndBadSqlGiveErrors() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            SQLException table = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM NOPE"));
            assertEquals(22, table.getErrorCode());
            assertEquals("Table not found: NOPE", table.getMessage());
            assertEquals("42S02", table.getSQLState());
            SQLException column = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT NOPE FROM INCIDENT"));
            assertEquals("Column not found: NOPE", column.getMessage());
            assertEquals("42S22", column.getSQLState());
            assertEquals(11, assertThrows(SQLException.class, () -> statement.executeQuery("SELECT ID FROM INCIDENT WHERE")).getErrorCode());
            SQLException syntax = assertThrows(SQLException.class, () -> connection.prepareStatement("SELECT FROM"));
            assertEquals(11, syntax.getErrorCode());
            assertEquals("42000", syntax.getSQLState());
        }
    }

    /** A SELECT in brackets runs; a column two joined tables hold must be qualified. */
    @Test
    void bracketedSelectRunsAndAnAmbiguousColumnIsRefused() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            assertEquals(3, rows(statement.executeQuery("((SELECT ID FROM INCIDENT))")).size());
            assertEquals(27, assertThrows(SQLException.class, () -> statement.executeQuery("SELECT ID FROM INCIDENT I, CONTACT C")).getErrorCode());
        }
    }

    /** COUNT(*), GROUP BY with aggregates and HAVING are worked out by the engine over the rows of the service. */
    @Test
    void aggregatesAndGroupByAreAppliedToTheRows() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            assertArrayEquals(new Object[] { 3L }, rows(statement.executeQuery("SELECT COUNT(*) FROM INCIDENT")).get(0));
            List<Object[]> groups = rows(statement.executeQuery(
                "SELECT SEVERITY, COUNT(*), MIN(SUBJECT), MAX(ID), SUM(ID) FROM INCIDENT GROUP BY SEVERITY ORDER BY SEVERITY"));
            assertEquals(2, groups.size());
            assertArrayEquals(new Object[] { 1, 1L, "Alice", 1L }, java.util.Arrays.copyOf(groups.get(0), 4));
            assertArrayEquals(new Object[] { 2, 2L, "Bob", 3L }, java.util.Arrays.copyOf(groups.get(1), 4));
            assertEquals(0, new java.math.BigDecimal(5).compareTo((java.math.BigDecimal) groups.get(1)[4]));
            List<Object[]> having = rows(statement.executeQuery("SELECT SEVERITY FROM INCIDENT GROUP BY SEVERITY HAVING COUNT(*) > 1"));
            assertEquals(1, having.size());
            assertEquals(2, having.get(0)[0]);
        }
    }

    /** A join on a nested object's key alone reads the nested object's rows, not its parent's. */
    @Test
    void joinOnTheKeyOfANestedObjectReadsItsRows() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            String join = " FROM INCIDENT I, INCIDENT_TRANSACTIONS T WHERE I.ID = T.INCIDENT_ID";
            assertEquals("[[1], [1]]", java.util.Arrays.deepToString(rows(statement.executeQuery("SELECT I.ID" + join)).toArray()));
            assertEquals("[[1, 2]]", java.util.Arrays.deepToString(rows(statement.executeQuery("SELECT T.INCIDENT_ID, COUNT(*)" + join + " GROUP BY T.INCIDENT_ID")).toArray()));
            assertArrayEquals(new Object[] { 2L }, rows(statement.executeQuery("SELECT COUNT(*)" + join)).get(0));
        }
    }

    /** A nested object read in pages gives every row, those of a parent cut by a page end too. */
    @Test
    void aNestedObjectReadInPagesGivesAllItsRows() throws Exception {
        Properties info = new Properties();
        info.setProperty("wsfetchsize", "1");
        try (Connection connection = connect(info); Statement statement = connection.createStatement()) {
            assertEquals("[[1, Created], [1, Assigned]]", java.util.Arrays.deepToString(
                rows(statement.executeQuery("SELECT T.INCIDENT_ID, T.DESCRIPTION FROM INCIDENT_TRANSACTIONS T")).toArray()));
        }
    }

    /** The passwords of a connect, the truststore password too, stay out of the dump of its request. */
    @Test
    void connectRequestDumpHoldsNoPassword() throws Exception {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("datadirect.cloud.drivercommunication.db");
        StringBuilder text = new StringBuilder();
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            @Override public void publish(java.util.logging.LogRecord record) {
                // the printable column of each row of 32 bytes
                for (String line : record.getMessage().split("\r\n"))
                    if (line.length() > 104)
                        text.append(line.substring(104));
            }
            @Override public void flush() { }
            @Override public void close() { }
        };
        logger.setLevel(java.util.logging.Level.FINEST);
        logger.addHandler(handler);
        Properties info = new Properties();
        info.setProperty("truststorepassword", "trustSecret");
        info.setProperty("proxypassword", "proxySecret");
        try (Connection connection = connect(info)) {
            assertTrue(text.length() > 0);
            assertFalse(text.toString().contains("trustSecret"), text.toString());
            assertFalse(text.toString().contains("proxySecret"), text.toString());
            assertFalse(text.toString().contains("password=p;"), text.toString());
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
    }

    /** Serves a class Doc whose one row has a binary field and an attached file "hello". */
    private void startDocService() throws Exception {
        server.stop();
        // Doc.ID: the ID of the object the file belongs to, which the attachment is read with
        server = new ServiceCloudStandIn(0, List.of("class Doc", "field ID ID", "field Doc.ID ID", "field Data BASE64_BINARY",
            "row 1,1,aGVsbG8=", "file Doc 1 1 hello"), "u", "p");
    }

    /** A row whose binary field holds base64 text is read, the field as the bytes of the attached file. */
    @Test
    void aRowWithABase64BinaryFieldIsRead() throws Exception {
        startDocService();
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            List<Object[]> rows = rows(statement.executeQuery("SELECT ID, DATA FROM DOC"));
            assertEquals(1, rows.size());
            assertEquals(1L, ((Number) rows.get(0)[0]).longValue());
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), (byte[]) rows.get(0)[1]);
        }
    }

    /** An UPDATE of a binary field to the bytes of a parameter goes to the service. */
    @Test
    void anUpdateOfABinaryFieldToBytesGoesToTheService() throws Exception {
        startDocService();
        Properties info = new Properties();
        info.setProperty("readonly", "false");
        info.setProperty("oracleserviceclouddatabase", "operational");
        try (Connection connection = connect(info); PreparedStatement update = connection.prepareStatement("UPDATE DOC SET DATA = ? WHERE ID = 1")) {
            update.setBytes(1, "bye".getBytes(StandardCharsets.UTF_8));
            assertEquals(1, update.executeUpdate());
        }
    }

    /** DatabaseMetaData lists the service's tables, by pattern and type. */
    @Test
    void metaDataListsTheTablesOfTheService() throws Exception {
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            assertEquals("Oracle Service Cloud", meta.getDatabaseProductName());

            // Contact stays in the map though the describe of Contact.Transactions faults
            assertEquals(1, rows(meta.getTables(null, null, "CONTACT", null)).size());
            List<Object[]> tables = rows(meta.getTables(null, null, "INC%", new String[] { "TABLE" }));
            assertEquals(2, tables.size());
            assertEquals("RIGHTNOW", tables.get(0)[1]);
            assertEquals("INCIDENT", tables.get(0)[2]);
            assertEquals("INCIDENT_TRANSACTIONS", tables.get(1)[2]);
            assertEquals("TABLE", tables.get(0)[3]);
            assertEquals(1, rows(meta.getTables(null, null, "INCIDENT", null)).size());
            assertTrue(rows(meta.getTables(null, null, "NOPE%", null)).isEmpty());
            assertTrue(rows(meta.getTables(null, "OTHER", null, null)).isEmpty());
            assertTrue(rows(meta.getTables(null, null, null, new String[] { "VIEW" })).isEmpty());
        }
    }

    /**
     * A connection is read-only unless readonly=false is given; then DELETE, UPDATE and INSERT of the
     * rows the engine reads go to the service as Destroy, Update and Create. An object the service
     * refuses gives the fault's code and text.
     */
    @Test
    void changesGoToTheServiceWhenNotReadOnly() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            assertEquals(31, assertThrows(SQLException.class, () -> statement.executeUpdate("DELETE FROM INCIDENT WHERE ID = 2")).getErrorCode());
        }
        Properties info = new Properties();
        info.setProperty("readonly", "false");
        info.setProperty("oracleserviceclouddatabase", "operational");
        try (Connection connection = connect(info); Statement statement = connection.createStatement();
                PreparedStatement update = connection.prepareStatement("UPDATE INCIDENT SET SUBJECT = ? WHERE ID = ?");
                PreparedStatement insert = connection.prepareStatement("INSERT INTO INCIDENT (SUBJECT) VALUES (?)")) {
            assertEquals(1, statement.executeUpdate("DELETE FROM INCIDENT WHERE ID = 2"));
            update.setString(1, "Dave");
            update.setInt(2, 3);
            assertEquals(1, update.executeUpdate());
            insert.setString(1, "Eve");
            assertEquals(1, insert.executeUpdate());
            List<Object[]> rows = rows(statement.executeQuery("SELECT ID, SUBJECT FROM INCIDENT ORDER BY ID"));
            assertEquals("[[1, Alice], [3, Dave], [4, Eve]]", java.util.Arrays.deepToString(rows.toArray()));

            SQLException refused = assertThrows(SQLException.class, () -> statement.executeUpdate("INSERT INTO INCIDENT (SEVERITY) VALUES (3)"));
            assertEquals(10015, refused.getErrorCode());
            assertEquals("Subject is required to create Incident", refused.getMessage());
            assertEquals("HY000", refused.getSQLState());
        }
    }

    /**
     * CALL of a procedure of the service, through a CallableStatement and its escape, gives its
     * values as rows, the ID as a number; getProcedures lists the procedures.
     */
    @Test
    void callRunsAProcedureOfTheService() throws Exception {
        try (Connection connection = connect(); java.sql.CallableStatement call = connection.prepareCall("{call GetValuesForNamedID(?, ?)}")) {
            call.setString(1, "Incident");
            call.setString(2, "StatusWithType.Status");
            ResultSet set = call.executeQuery();
            assertEquals(java.sql.Types.BIGINT, set.getMetaData().getColumnType(1));
            List<Object[]> rows = rows(set);
            assertEquals(2, rows.size());
            assertArrayEquals(new Object[] { 1L, "Unresolved" }, rows.get(0));
            List<Object[]> report = rows(connection.createStatement().executeQuery("CALL RunAnalyticsReport(100, 'Severity = 2')"));
            assertEquals("[[2, Bob, 2], [3, Carol, 2]]", java.util.Arrays.deepToString(report.toArray()));
            List<Object[]> procedures = rows(connection.getMetaData().getProcedures(null, null, "GetValuesForNamedID"));
            assertEquals(1, procedures.size());
            assertEquals("RIGHTNOW", procedures.get(0)[1]);
        }
    }

    /**
     * A data source, stored as a JNDI reference and loaded back by its factory, connects with its
     * settings; left at its defaults it is read-only.
     */
    @Test
    void dataSourceConnectsThroughItsReference() throws Exception {
        com.zalmeto.aperturedatastudio.jdbcx.oracleservicecloud.OracleServiceCloudDataSource source =
            new com.zalmeto.aperturedatastudio.jdbcx.oracleservicecloud.OracleServiceCloudDataSource();
        source.setUser("u");
        source.setPassword("p");
        source.setLoginURL("http://127.0.0.1:" + server.getPort());
        source.setDatabaseName(dir.resolve("ds").toString());
        javax.naming.Reference reference = source.getReference();
        javax.sql.DataSource loaded = (javax.sql.DataSource) Class.forName(reference.getFactoryClassName())
            .asSubclass(javax.naming.spi.ObjectFactory.class).getDeclaredConstructor().newInstance().getObjectInstance(reference, null, null, null);
        try (Connection connection = loaded.getConnection(); Statement statement = connection.createStatement()) {
            assertTrue(connection.isReadOnly());
            assertEquals(3, rows(statement.executeQuery("SELECT ID FROM INCIDENT")).size());
        }
    }

    /** A data source with spy attributes gives the driver's logger one console handler, however many connections it opens. */
    @Test
    void dataSourceWithSpyAttributesAddsOneConsoleHandler() throws Exception {
        com.zalmeto.aperturedatastudio.jdbcx.oracleservicecloud.OracleServiceCloudDataSource source =
            new com.zalmeto.aperturedatastudio.jdbcx.oracleservicecloud.OracleServiceCloudDataSource();
        source.setUser("u");
        source.setPassword("p");
        source.setLoginURL("http://127.0.0.1:" + server.getPort());
        source.setDatabaseName(dir.resolve("spy").toString());
        source.setSpyAttributes("log=(file)spy.log");
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.zalmeto.aperturedatastudio");
        try {
            source.getConnection().close();
            source.getConnection().close();
            assertEquals(1, logger.getHandlers().length);
        } finally {
            for (java.util.logging.Handler handler : logger.getHandlers())
                logger.removeHandler(handler);
            logger.setLevel(null);
        }
    }

    /** A bulk load from DDBulkLoadFactory sends the rows of a result set to the service as Create requests. */
    @Test
    void bulkLoadCreatesTheRowsOfAResultSet() throws Exception {
        Properties info = new Properties();
        info.setProperty("readonly", "false");
        info.setProperty("oracleserviceclouddatabase", "operational");
        try (Connection connection = connect(info); Statement statement = connection.createStatement()) {
            com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudBulkLoad load = (com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudBulkLoad)
                com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoadFactory.getInstance(connection);
            load.setTableName("INCIDENT");

            assertEquals(3, load.load(statement.executeQuery("SELECT SUBJECT FROM INCIDENT")));
            assertArrayEquals(new Object[] { 2L }, rows(statement.executeQuery("SELECT COUNT(*) FROM INCIDENT WHERE SUBJECT = 'Alice'")).get(0));
        }
    }

    /** DatabaseMetaData lists the schemas of the service, the columns of its tables and their keys. */
    @Test
    void metaDataListsTheColumnsKeysAndSchemas() throws Exception {
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            List<Object[]> columns = rows(meta.getColumns(null, "RIGHTNOW", "INCIDENT", null));
            assertEquals(4, columns.size());
            ResultSet column = meta.getColumns(null, null, "INCIDENT", "SUBJECT");
            assertTrue(column.next());
            assertEquals(java.sql.Types.VARCHAR, column.getInt("DATA_TYPE"));
            assertEquals(2, column.getInt("ORDINAL_POSITION"));
            List<Object[]> keys = rows(meta.getPrimaryKeys(null, null, "INCIDENT"));
            assertEquals(1, keys.size());
            assertEquals("ID", keys.get(0)[3]);
            List<Object[]> schemas = rows(meta.getSchemas());
            assertTrue(schemas.stream().anyMatch(row -> "RIGHTNOW".equals(row[0])), schemas.toString());
            assertEquals(1, rows(meta.getSchemas(null, "RIGHT%")).size());
        }
    }

    /** The other answers of DatabaseMetaData: relationships of the map, index, type and procedure information. */
    @Test
    void metaDataListsKeysIndexesTypesAndProcedureColumns() throws Exception {
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            List<Object[]> imported = rows(meta.getImportedKeys(null, null, "INCIDENT_TRANSACTIONS"));
            assertEquals(1, imported.size());
            assertArrayEquals(new Object[] { "INCIDENT", "ID", "INCIDENT_TRANSACTIONS", "INCIDENT_ID" },
                new Object[] { imported.get(0)[2], imported.get(0)[3], imported.get(0)[6], imported.get(0)[7] });
            assertEquals(1, rows(meta.getExportedKeys(null, null, "INCIDENT")).size());
            List<Object[]> index = rows(meta.getIndexInfo(null, null, "CONTACT", true, false));
            assertEquals("ID", index.get(0)[8]);
            assertTrue(rows(meta.getTypeInfo()).stream().anyMatch(row -> "VARCHAR".equals(row[0])));
            assertEquals(2, rows(meta.getProcedureColumns(null, null, "GetValuesForNamedID", null)).size());
            assertEquals("ID", meta.getBestRowIdentifier(null, null, "CONTACT", DatabaseMetaData.bestRowSession, true).next() ? "ID" : null);
            assertTrue(rows(meta.getCatalogs()).isEmpty());
            assertTrue(rows(meta.getUDTs(null, null, null, null)).isEmpty());
        }
    }
}
