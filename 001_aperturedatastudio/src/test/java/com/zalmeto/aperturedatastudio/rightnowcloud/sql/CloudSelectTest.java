package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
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

/**
 * Connect, schema, SELECT, the tables' metadata, changes, CALL and bulk load through DriverManager
 * (and a data source), the in-process protocol and the engine's SOAP transport, against an
 * in-process stand-in of the service (reached through the loginurl setting) that answers
 * GetMetaData, QueryCSV, Create, Update, Destroy and GetValuesForNamedID.
 */
class CloudSelectTest {

    static final String MESSAGES = "urn:messages.ws.rightnow.com/v1_4";

    static String attribute(String name, String type) {
        return "<n:MetaDataAttributeList><n:DataType>" + type + "</n:DataType><n:Name>" + name + "</n:Name>"
            + "<n:Nullable>true</n:Nullable><n:UsageOnCreate>ALLOWED</n:UsageOnCreate><n:UsageOnDestroy>ALLOWED</n:UsageOnDestroy>"
            + "<n:UsageOnGet>ALLOWED</n:UsageOnGet><n:UsageOnUpdate>ALLOWED</n:UsageOnUpdate></n:MetaDataAttributeList>";
    }

    /** One class, Incident (ID, Subject); its Transactions make it a table with a key. */
    static final String METADATA = "<GetMetaDataResponse xmlns=\"" + MESSAGES + "\" xmlns:n=\"urn:metadata.ws.rightnow.com/v1_4\""
        + " xmlns:b=\"urn:generic.ws.rightnow.com/v1_4\"><MetaDataClass><n:Attributes>" + attribute("ID", "ID")
        + attribute("Subject", "STRING") + "</n:Attributes><n:CanCreate>true</n:CanCreate><n:CanDestroy>true</n:CanDestroy>"
        + "<n:CanGet>true</n:CanGet><n:CanUpdate>true</n:CanUpdate><n:Name><b:Namespace>urn:objects.ws.rightnow.com/v1_4</b:Namespace>"
        + "<b:TypeName>Incident</b:TypeName></n:Name></MetaDataClass></GetMetaDataResponse>";

    static String csv(String name, String columns, String... rows) {
        StringBuilder b = new StringBuilder("<QueryCSVResponse xmlns=\"" + MESSAGES + "\"><CSVTableSet><CSVTables><CSVTable><Name>")
            .append(name).append("</Name><Columns>").append(columns).append("</Columns><Rows>");
        for (String row : rows)
            b.append("<Row>").append(row).append("</Row>");
        return b.append("</Rows></CSVTable></CSVTables></CSVTableSet></QueryCSVResponse>").toString();
    }

    HttpServer server;
    final List<String> queries = new ArrayList<>();
    @TempDir
    Path dir;

    @BeforeEach
    void startService() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String body = null;
            if (request.contains("<GetMetaData ")) {
                queries.add("GetMetaData");
                body = METADATA;
            } else if (request.contains("<Destroy ") || request.contains("<Update ")) {
                queries.add(request.substring(request.indexOf("<soap:Body>") + 11));
                body = "<" + (request.contains("<Destroy ") ? "Destroy" : "Update") + "Response xmlns=\"" + MESSAGES + "\"/>";
            } else if (request.contains("<Create ")) {
                queries.add(request.substring(request.indexOf("<soap:Body>") + 11));
                body = "<CreateResponse xmlns=\"" + MESSAGES + "\"><RNObjectsResult><RNObjects xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                    + " xmlns:g=\"urn:generic.ws.rightnow.com/v1_4\" xsi:type=\"g:GenericObject\"><ID xmlns=\"urn:base.ws.rightnow.com/v1_4\" id=\"4\"/>"
                    + "</RNObjects></RNObjectsResult></CreateResponse>";
            } else if (request.contains("<GetValuesForNamedID ")) {
                queries.add(request.substring(request.indexOf("<soap:Body>") + 11));
                body = "<GetValuesForNamedIDResponse xmlns=\"" + MESSAGES + "\"><Entry><ID xmlns=\"urn:base.ws.rightnow.com/v1_4\" id=\"7\"/>"
                    + "<Name xmlns=\"urn:base.ws.rightnow.com/v1_4\">Open</Name></Entry></GetValuesForNamedIDResponse>";
            } else if (request.contains("<Query>")) {
                String query = request.substring(request.indexOf("<Query>") + 7, request.indexOf("</Query>"));
                queries.add(query);
                if (query.equals("describe Incident.Transactions"))
                    body = csv("Incident.Transactions", "Name,Type", "Description,String");
                else if (query.startsWith("SELECT"))
                    body = csv("Incident", "ID,Subject", "1,Alice", "2,Bob", "3,Carol");
            }
            byte[] out = (body == null ? "no such object" : "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Header/><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", body == null ? "text/plain" : "text/xml;charset=UTF-8");
            exchange.sendResponseHeaders(body == null ? 500 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopService() {
        server.stop(0);
    }

    Connection connect() throws Exception {
        return connect(new Properties());
    }

    Connection connect(Properties info) throws Exception {
        info.setProperty("user", "u");
        info.setProperty("password", "p");
        info.setProperty("loginurl", "http://127.0.0.1:" + server.getAddress().getPort());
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
            assertEquals("GetMetaData", queries.get(0));

            ResultSet set = statement.executeQuery("SELECT ID, SUBJECT FROM INCIDENT WHERE ID > 1 AND SUBJECT <> 'Carol'");

            assertEquals("SUBJECT", set.getMetaData().getColumnLabel(2));
            List<Object[]> rows = rows(set);
            assertEquals(1, rows.size());
            assertEquals(2L, ((Number) rows.get(0)[0]).longValue());
            assertEquals("Bob", rows.get(0)[1]);
            String query = queries.get(queries.size() - 1);
            assertTrue(query.startsWith("SELECT Incident.ID, Incident.Subject FROM Incident WHERE "), query);
            assertTrue(query.contains("Incident.ID &gt; 1") && query.contains("Incident.Subject != 'Carol'"), query);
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

    /** A table the schema does not hold, and text that is no SQL, give SQLExceptions with the engine's codes. */
    @Test
    void unknownTableAndBadSqlGiveErrors() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            assertEquals(22, assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM NOPE")).getErrorCode());
            assertEquals(11, assertThrows(SQLException.class, () -> statement.executeQuery("SELECT ID FROM INCIDENT WHERE")).getErrorCode());
            assertEquals(11, assertThrows(SQLException.class, () -> connection.prepareStatement("SELECT FROM")).getErrorCode());
        }
    }

    /** DatabaseMetaData lists the service's tables, by pattern and type. */
    @Test
    void metaDataListsTheTablesOfTheService() throws Exception {
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            assertEquals("Oracle Service Cloud", meta.getDatabaseProductName());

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
     * rows the engine reads go to the service as Destroy, Update and Create.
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
            String destroy = queries.get(queries.size() - 1);
            assertTrue(destroy.startsWith("<Destroy ") && destroy.contains("<ns3:ID id=\"2\">") && destroy.contains("<ns2:TypeName>Incident<"), destroy);

            update.setString(1, "Dave");
            update.setInt(2, 3);
            assertEquals(1, update.executeUpdate());
            String change = queries.get(queries.size() - 1);
            assertTrue(change.startsWith("<Update ") && change.contains("<ns3:ID id=\"3\">")
                && change.contains("name=\"Subject\"><ns2:DataValue><ns2:StringValue>Dave<"), change);

            insert.setString(1, "Eve");
            assertEquals(1, insert.executeUpdate());
            String create = queries.get(queries.size() - 1);
            assertTrue(create.startsWith("<Create ") && !create.contains("ID id=") && create.contains("<ns2:StringValue>Eve<"), create);
        }
    }

    /** CALL of a procedure of the service, through a CallableStatement and its escape, gives its values as rows. */
    @Test
    void callRunsAProcedureOfTheService() throws Exception {
        try (Connection connection = connect(); java.sql.CallableStatement call = connection.prepareCall("{call GetValuesForNamedID(?, ?)}")) {
            call.setString(1, "Incident");
            call.setString(2, "StatusWithType.Status");
            List<Object[]> rows = rows(call.executeQuery());
            assertEquals(1, rows.size());
            assertEquals("7", rows.get(0)[0]);
            assertEquals("Open", rows.get(0)[1]);
            String request = queries.get(queries.size() - 1);
            assertTrue(request.contains(">Incident</") && request.contains(">StatusWithType.Status</"), request);
        }
    }

    /** A data source, stored as a JNDI reference and loaded back by its factory, connects with its settings. */
    @Test
    void dataSourceConnectsThroughItsReference() throws Exception {
        com.zalmeto.aperturedatastudio.jdbcx.oracleservicecloud.OracleServiceCloudDataSource source =
            new com.zalmeto.aperturedatastudio.jdbcx.oracleservicecloud.OracleServiceCloudDataSource();
        source.setUser("u");
        source.setPassword("p");
        source.setLoginURL("http://127.0.0.1:" + server.getAddress().getPort());
        source.setDatabaseName(dir.resolve("ds").toString());
        source.setReadOnly(true);
        javax.naming.Reference reference = source.getReference();
        javax.sql.DataSource loaded = (javax.sql.DataSource) Class.forName(reference.getFactoryClassName())
            .asSubclass(javax.naming.spi.ObjectFactory.class).getDeclaredConstructor().newInstance().getObjectInstance(reference, null, null, null);
        try (Connection connection = loaded.getConnection(); Statement statement = connection.createStatement()) {
            assertTrue(connection.isReadOnly());
            assertEquals(3, rows(statement.executeQuery("SELECT ID FROM INCIDENT")).size());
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
            String create = queries.get(queries.size() - 1);
            assertTrue(create.startsWith("<Create ") && create.contains(">Alice<") && create.contains(">Bob<") && create.contains(">Carol<"), create);
        }
    }

    /** DatabaseMetaData lists the schemas of the service, the columns of its tables and their keys. */
    @Test
    void metaDataListsTheColumnsKeysAndSchemas() throws Exception {
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            List<Object[]> columns = rows(meta.getColumns(null, "RIGHTNOW", "INCIDENT", null));
            assertEquals(2, columns.size());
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
}
