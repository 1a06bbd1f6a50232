package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.Result;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataEntity;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ColumnFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ValueNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.TableReference;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.MetaDatabase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1-5 below the jira.rest checksum: a JiraSession on a plain test configuration (the checksum
 * admits only jira.rest) against an in-test HTTP server that logs "METHOD uri auth-or-cookie body".
 */
class JiraJobsTest
{
    private static HttpServer server;
    private static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger tokens = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery()), method = ex.getRequestMethod();
            String auth = ex.getRequestHeaders().getFirst(ex.getRequestHeaders().containsKey("Cookie") ? "Cookie" : "Authorization");
            log.add(method + " " + ex.getRequestURI() + " " + auth + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean stale = "Bearer tok1".equals(auth) && path.endsWith("/search");
            String body = path.equals("/token") ? "{\"access_token\":\"tok" + tokens.incrementAndGet() + "\"}"
                    : stale ? "{}"
                    : path.endsWith("/session") ? "{\"session\":{\"name\":\"JSESSIONID\",\"value\":\"abc123\"}}"
                    : path.endsWith("/field") ? "[{\"id\":\"summary\",\"name\":\"Summary\",\"custom\":false,\"schema\":{\"type\":\"string\"}},"
                            + "{\"id\":\"customfield_1\",\"name\":\"Points\",\"custom\":true,\"schema\":{\"type\":\"number\",\"custom\":\"x\"}}]"
                    : path.endsWith("/search") && query.contains("startAt=2") ? "{\"issues\":[" + issue(12) + "]}"
                    : path.endsWith("/search") && !query.matches(".*startAt=[1-9].*") ? "{\"issues\":[" + issue(10) + "," + issue(11) + "]}"
                    : path.endsWith("/search") ? "{\"issues\":[]}"
                    : method.equals("GET") ? issue(11) : method.equals("POST") ? "{\"id\":\"99\",\"key\":\"A-99\"}" : null;
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(stale ? 401 : body == null ? 204 : method.equals("POST") && !path.equals("/token") ? 201 : 200, body == null ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    private static String issue(int id)
    {
        return "{\"id\":\"" + id + "\",\"key\":\"A-" + id + "\",\"fields\":{\"summary\":\"s" + id + "\",\"customfield_1\":" + id + "}}";
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    @BeforeEach
    void clear()
    {
        log.clear();
    }

    private static PropertySet options(String... pairs) throws Exception
    {
        Map<String, String> o = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        o.put("ServerName", "http://127.0.0.1:" + server.getAddress().getPort());
        for (int i = 0; i < pairs.length; i += 2)
            o.put(pairs[i], pairs[i + 1]);
        return JiraConfigTemplate.instance.getTemplate().createOptions(null, o);
    }

    /** A session of the Jira factory whose configuration is the test resource config, and its loaded metadata. */
    private static JiraSession session(String config, PropertySet props, MetaDatabase[] meta) throws Exception
    {
        JiraFactory factory = new JiraFactory();
        URL url = JiraJobsTest.class.getResource("/cfg/" + config);
        JiraSession s = new JiraSession(factory, new ConnectionInfo(), props, props, new DatabaseInfo())
        {
            @Override
            public URL getRESTConfigUrl()
            {
                return url;
            }
        };
        meta[0] = (MetaDatabase) factory.createNativeMetaData(new DatabaseInfo(), props);
        meta[0].initializeNativeMetaData(s);
        return s;
    }

    private static QueryMetadata issues(MetaDatabase meta)
    {
        return (QueryMetadata) meta.getPackage(0).getTable("issues");
    }

    private static ColumnMetadata column(QueryMetadata table, String name)
    {
        for (FieldNode f : table.getFields())
            if (f.getName().equals(name))
                return (ColumnMetadata) f;
        throw new AssertionError(name + " in " + table.getFields());
    }

    @Test
    void job1LoadsSchemaWithJiraFields() throws Exception
    {
        MetaDatabase[] meta = new MetaDatabase[1];
        JiraSession s = session("jobs.rest", options(), meta);
        assertEquals(List.of("GET /rest/api/2/field null "), log);
        JsonNode table = meta[0].renderToJSON(s.getScanSettings()).get("issues");
        assertEquals("VarChar(20),#key", table.get("id").get("#type").asText());
        assertEquals("VarChar(20)", table.get("key").asText());
        assertEquals("BigInt", table.get("fields").get("customfield_1<Points>").asText());
    }

    @Test
    void job2SelectPagesAndPushesKey() throws Exception
    {
        MetaDatabase[] meta = new MetaDatabase[1];
        JiraSession s = session("jobs.rest", options(), meta);
        QueryMetadata t = issues(meta[0]);
        ColumnMetadata[] cols = { column(t, "id"), column(t, "key") };
        assertEquals(List.of("10/A-10", "11/A-11", "12/A-12"), select(s, t, cols, null));
        assertEquals(List.of("GET /rest/api/2/search?fields=id%2Ckey&maxResults=2&startAt=0 null ",
                "GET /rest/api/2/search?fields=id%2Ckey&maxResults=2&startAt=2 null "), log);
        assertEquals(List.of("11/A-11"), select(s, t, cols, new ColumnFilter(21, cols[0], new ValueNode("11"))));
        assertEquals(List.of("GET /rest/api/2/issue/11?fields=id%2Ckey&maxResults=2&startAt=0 null "), log);
    }

    private static List<String> select(JiraSession s, QueryMetadata t, ColumnMetadata[] cols, QueryContext cond)
    {
        log.clear();
        ResultCursor c = s.executeReader(new QueryStatement(s, new TableReference(t), cols, cond, null, null), 0, false);
        List<String> rows = new ArrayList<>();
        while (c.next() && rows.size() < 9)
            rows.add(((Result) c).getObject(0) + "/" + ((Result) c).getObject(1));
        return rows;
    }

    @Test
    void job3InsertUpdateDelete() throws Exception
    {
        MetaDatabase[] meta = new MetaDatabase[1];
        JiraSession s = session("jobs.rest", options(), meta);
        QueryMetadata t = issues(meta[0]);
        MetadataEntity e = new MetadataEntity(t);
        log.clear();
        assertEquals(1, s.changeRows(new ChangeSet(e, 1, new ColumnMetadata[] { column(t, "key") }, new Object[][] { { "A-99" } })));
        assertEquals(1, s.changeRows(new ChangeSet(e, 3, new ColumnMetadata[] { column(t, "id"), column(t, "key") }, new Object[][] { { "99", "A-100" } })));
        assertEquals(1, s.changeRows(new ChangeSet(e, 2, new ColumnMetadata[] { column(t, "id") }, new Object[][] { { "99" } })));
        assertEquals(List.of("POST /rest/api/2/issue null {\"key\":\"A-99\"}", "PUT /rest/api/2/issue/99 null {\"id\":\"99\",\"key\":\"A-100\"}",
                "DELETE /rest/api/2/issue/99 null "), log);
    }

    @Test
    void job4BasicBearerAndCustomAuth() throws Exception
    {
        MetaDatabase[] meta = new MetaDatabase[1];
        session("jobs.rest", options("User", "u", "Password", "p"), meta);
        assertEquals(List.of("GET /rest/api/2/field Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8)) + " "), log);
        log.clear();
        JiraSession s = session("jobs.rest", options("AuthenticationMethod", "OAuth2", "TokenURI", "http://127.0.0.1:" + server.getAddress().getPort() + "/token"), meta);
        assertTrue(log.get(0).startsWith("POST /token ") && log.get(0).endsWith(" grant_type=client_credentials"), log.toString());
        assertEquals("GET /rest/api/2/field Bearer tok1 ", log.get(1));
        // a read with a refused token (401): the session takes a new token and repeats the request
        QueryMetadata t = issues(meta[0]);
        assertEquals(3, select(s, t, new ColumnMetadata[] { column(t, "id"), column(t, "key") }, null).size());
        String search = "GET /rest/api/2/search?fields=id%2Ckey&maxResults=2&startAt=0 Bearer ";
        assertEquals(search + "tok1 ", log.get(0));
        assertTrue(log.get(1).startsWith("POST /token "), log.toString());
        assertEquals(search + "tok2 ", log.get(2));
        log.clear();
        s = session("custom.rest", options("AuthenticationMethod", "Custom", "User", "jira", "Password", "secret"), meta);
        s.executeReader(new QueryStatement(s, new TableReference(issues(meta[0])), new ColumnMetadata[] { column(issues(meta[0]), "id") }, null, null, null), 0, false).next();
        assertEquals(List.of("POST /rest/auth/1/session null {\"username\":\"jira\",\"password\":\"secret\"}",
                "GET /rest/api/2/search JSESSIONID=abc123 "), log);
    }

    @Test
    void job5ImportsOpenApiAndJsdo() throws Exception
    {
        MetaDatabase[] meta = new MetaDatabase[1];
        JiraSession s = session("openapi.json", options(), meta);
        JsonNode model = meta[0].renderToJSON(s.getScanSettings());
        assertEquals("OPENAPI", model.get("#syntax").asText());
        assertEquals("/items", model.get("items").get("#path").get(0).asText());
        assertEquals("Integer", model.get("items").get("id").asText());
        s = session("jsdo.json", options(), meta);
        model = meta[0].renderToJSON(s.getScanSettings());
        assertEquals("DSO", model.get("#syntax").asText());
        assertEquals("Integer,#key", model.get("Sports.Customer").get("CustNum").asText());
    }
}
