package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.oracle.OracleDriver;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** The UI handlers, run against an in-memory database. */
class PortalHandlersTest {
    static final String URL = "jdbc:hsqldb:mem:p016";
    static Connection keeper;
    final OracleDriver driver = new OracleDriver();

    @BeforeAll
    static void createTable() throws Exception {
        keeper = DriverManager.getConnection(URL, "SA", "");
        try (Statement st = keeper.createStatement()) {
            st.execute("CREATE TABLE T (ID INT, NAME VARCHAR(10))");
            st.execute("INSERT INTO T VALUES (1, 'a'), (2, 'b'), (3, 'c')");
        }
    }

    @AfterAll
    static void drop() throws Exception {
        try (Statement st = keeper.createStatement()) {
            st.execute("SHUTDOWN");
        }
    }

    static Map<String, String> parms(String... pairs) {
        Map<String, String> m = new HashMap<>();
        m.put("user", "SA");
        for (int i = 0; i < pairs.length; i += 2)
            m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    static JSONObject json(com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.Response r) {
        assertEquals(200, r.getStatus());
        assertEquals("application/json", r.getMIME());
        return new JSONObject((String) r.getEntity());
    }

    @Test
    void sqlQueryReturnsTopRowsOrTheUpdateCount() {
        SqlQueryHandler handler = new SqlQueryHandler(driver, Caller.JDBC);
        JSONObject rows = json(handler.runQuery(parms("dv", URL, "sql", "SELECT NAME FROM T ORDER BY ID", "top", "2")));
        assertEquals("[\"NAME\"]", rows.getJSONArray("names").toString());
        assertEquals("[\"VARCHAR(10)\"]", rows.getJSONArray("types").toString());
        assertEquals("[[\"a\"],[\"b\"]]", rows.getJSONArray("rows").toString());

        JSONObject update = json(handler.runQuery(parms("dv", URL, "sql", "UPDATE T SET NAME = NAME WHERE ID > 1")));
        assertEquals("Statement executed successfully. The number of affected rows was 2.", update.getString("information"));
    }

    @Test
    void metadataListsTablesAndKeepsItsConnectionUntilReopened() {
        ConnectionMetadataHandler handler = new ConnectionMetadataHandler(driver, Caller.JDBC);
        JSONObject first = json(handler.handle(parms("url", URL, "operation", "tables", "schemaName", "PUBLIC")));
        assertEquals("T", first.getJSONArray("tables").getJSONObject(0).getString("TABLE_NAME"));

        JSONObject query = json(handler.handle(parms("url", URL, "sql", "SELECT ID FROM T ORDER BY ID", "offset", "1",
                "limit", "1")));
        assertEquals("[[2]]", query.getJSONArray("rows").toString());
        assertEquals(first.getInt("connid"), query.getInt("connid"));

        JSONObject reopened = json(handler.handle(parms("url", URL, "reopen", "true")));
        assertNotEquals(first.getInt("connid"), reopened.getInt("connid"));
        driver.getCachedConnection().closeCachedConnection();
    }
}
