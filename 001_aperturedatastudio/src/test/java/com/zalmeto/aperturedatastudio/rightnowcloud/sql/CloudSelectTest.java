package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.PropertyStringParser;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.ReplyWriter;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connect, schema and SELECT of the engine through the SOAP transport, against an in-process
 * stand-in of the service (reached through the loginurl setting) that answers GetMetaData and
 * QueryCSV.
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

    CloudSession connect() throws Exception {
        PersistentProperties properties = new PersistentProperties();
        properties.setValue("cloudadapter", "RightNow");
        properties.setValue("cloudconnectionstring", "loginurl=http://127.0.0.1:" + server.getAddress().getPort() + ";userid=u;password=p;");
        properties.setValue("clouduser", "U");
        properties.setValue("cloudschema", "RIGHTNOW");
        properties.setValue("cloudcreatedb", "notexist");
        return ConnectionFactory.open("file:", dir.resolve("db").toString(), properties);
    }

    static List<Object[]> rows(ProtocolMessage reply) {
        assertEquals(ProtocolMessage.DATA, reply.type, reply.getMessageText());
        List<Object[]> rows = new ArrayList<>();
        for (ParamSet row = reply.rows; row != null; row = row.next)
            rows.add(row.values);
        return rows;
    }

    /**
     * Connect reads the metadata; SELECT reads the rows with QueryCSV, passing the condition on to
     * the service and applying it to the rows it gets.
     */
    @Test
    void selectReadsTheRowsOfTheServiceAndAppliesTheCondition() throws Exception {
        CloudSession session = connect();
        assertEquals("GetMetaData", queries.get(0));

        ProtocolMessage reply = session.executeDirect("SELECT ID, SUBJECT FROM INCIDENT WHERE ID > 1 AND SUBJECT <> 'Carol'");

        List<Object[]> rows = rows(reply);
        assertEquals(1, rows.size());
        assertEquals(2L, ((Number) rows.get(0)[0]).longValue());
        assertEquals("Bob", rows.get(0)[1]);
        assertEquals("SUBJECT", reply.resultColumns.labels[1]);
        String query = queries.get(queries.size() - 1);
        assertTrue(query.startsWith("SELECT Incident.ID, Incident.Subject FROM Incident WHERE "), query);
        assertTrue(query.contains("Incident.ID &gt; 1") && query.contains("Incident.Subject != 'Carol'"), query);
    }

    /** ORDER BY, DESC and LIMIT are applied by the engine to the rows of the service. */
    @Test
    void orderByAndLimitAreAppliedToTheRows() throws Exception {
        CloudSession session = connect();

        List<Object[]> rows = rows(session.executeDirect("SELECT SUBJECT FROM INCIDENT ORDER BY ID DESC LIMIT 2"));

        assertEquals(2, rows.size());
        assertArrayEquals(new Object[] { "Carol" }, rows.get(0));
        assertArrayEquals(new Object[] { "Bob" }, rows.get(1));
    }

    /** A table the schema does not hold, and text that is no SQL, give error replies. */
    @Test
    void unknownTableAndBadSqlGiveErrorReplies() throws Exception {
        CloudSession session = connect();

        ProtocolMessage unknown = session.executeDirect("SELECT * FROM NOPE");
        ProtocolMessage bad = session.executeDirect("SELECT ID FROM INCIDENT WHERE");

        assertEquals(ProtocolMessage.ERROR, unknown.type);
        assertEquals(22, unknown.getErrorCode());
        assertEquals(ProtocolMessage.ERROR, bad.type);
        assertEquals(11, bad.getErrorCode());
    }

    static int intAt(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 24) + ((b[pos + 1] & 0xFF) << 16) + ((b[pos + 2] & 0xFF) << 8) + (b[pos + 3] & 0xFF);
    }

    /**
     * The in-process protocol of the JDBC front end: a connect request opens a session, and an
     * EXECDIRECT request on that session runs the SELECT and answers with a data reply.
     */
    @Test
    void selectRunsThroughTheInProcessProtocol() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("cloudadapter", "RightNow");
        properties.setProperty("cloudconnectionstring", "loginurl=http://127.0.0.1:" + server.getAddress().getPort() + ";userid=u");
        properties.setProperty("clouduser", "U");
        properties.setProperty("cloudschema", "RIGHTNOW");
        properties.setProperty("cloudcreatedb", "notexist");
        JniCommunicator engine = new JniCommunicator("osc", dir.resolve("osc.logging.properties").toString());
        GregorianCalendar calendar = new GregorianCalendar();

        ReplyWriter connect = new ReplyWriter(null, calendar);
        connect.writeInt(ProtocolMessage.CONNECT);
        connect.writeInt(0);
        connect.writeInt(0);
        connect.writeInt(0);
        connect.writeString(PropertyStringParser.serialize(properties));
        connect.writeString("password=p");
        connect.writeString(dir.resolve("db").toString());
        connect.writeInt(10);
        connect.writeInt(0);
        byte[] ack = engine.execute(connect.toByteArray());
        assertEquals(ProtocolMessage.CONNECT_ACK, intAt(ack, 4));

        ReplyWriter select = new ReplyWriter(null, calendar);
        select.writeInt(ProtocolMessage.EXEC_DIRECT);
        select.writeInt(0);
        select.writeInt(intAt(ack, 12));
        select.writeInt(1);
        select.writeString("SELECT SUBJECT FROM INCIDENT WHERE ID = 3");
        byte[] reply = engine.execute(select.toByteArray());

        assertEquals(ProtocolMessage.DATA, intAt(reply, 4));
        String text = new String(reply, 0, intAt(reply, 0), StandardCharsets.UTF_8);
        assertTrue(text.contains("Carol") && !text.contains("Bob"), text);
    }
}
