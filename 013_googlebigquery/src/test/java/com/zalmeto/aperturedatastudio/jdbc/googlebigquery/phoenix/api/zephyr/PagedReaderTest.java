package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQueryJob;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaCatalog;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PropertyMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.FieldMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Schema;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Table;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.TableKind;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.ParamExpression;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.ValueExpression;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax.PassthruSyntax;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.p013.BigQueryStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pages through REST results served by an in-process HTTP server, and through a job's results
 * served by the BigQuery stand-in, each reached through the RestURL setting.
 */
class PagedReaderTest {
    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private Function<String, String[]> responder;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            String[] answer = responder.apply(uri);
            byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer[1]);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private List<List<Object>> readAll(PropertyMap props, QueryFilter filter) {
        ZephyrFactory factory = new ZephyrFactory(props, null, true);
        ZephyrTableMeta meta = new ZephyrTableMeta(new MetaCatalog("bq", factory), props, "t");
        Table table = new Table("t", TableKind.NATIVE, meta);
        List<ColumnMeta> columns = new ArrayList<>();
        for (FieldMetadata f : meta.getFields()) {
            ColumnMeta c = new ColumnMeta(f.getName(), (ColumnInfo) f);
            table.addColumn(c);
            columns.add(c);
        }
        Properties p = new Properties();
        p.setProperty("RestURL", "http://" + server.getAddress().getHostString() + ':' + server.getAddress().getPort() + '/');
        GoogleBigQuerySession session = new GoogleBigQuerySession(new ConnectionProperties(p), new MetaMap());
        QueryRequest request = new QueryRequest(table, columns.toArray(new ColumnMeta[0]),
                filter == null ? null : filter.apply(table), null, false);
        PagedQuery query = new PagedQuery(request, session, session.getError());
        PagedReader reader = new PagedReader(session, request, query);
        List<List<Object>> rows = new ArrayList<>();
        while (reader.read()) {
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < reader.getFieldCount(); i++) {
                row.add(reader.getData(i));
            }
            rows.add(row);
        }
        reader.close();
        return rows;
    }

    interface QueryFilter extends Function<Table, ParamExpression> {
    }

    private static Map<String, String> query(String uri) {
        Map<String, String> m = new java.util.HashMap<>();
        int q = uri.indexOf('?');
        if (q != -1) {
            for (String pair : uri.substring(q + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                m.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return m;
    }

    @Test
    void offsetPagingReadsEveryPage() {
        PropertyMap props = new PropertyMap();
        props.put("t*path1", "tables/t/rows items");
        props.put("t*pagesize", "2");
        props.put("t*startrow", "startIndex");
        props.put("t*pagerows", "maxResults");
        props.put("t.id", "id;type=BIGINT;rowid");
        props.put("t.name", "info/name");
        responder = uri -> {
            int start = Integer.parseInt(query(uri).get("startIndex"));
            StringBuilder items = new StringBuilder();
            for (int i = start + 1; i <= Math.min(5, start + 2); i++) {
                items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(i).append(",\"info\":{\"name\":\"n").append(i).append("\"}}");
            }
            return new String[] {"200", "application/json", "{\"items\":[" + items + "]}"};
        };
        List<List<Object>> rows = readAll(props, null);
        assertEquals(List.of(List.of(1L, "n1"), List.of(2L, "n2"), List.of(3L, "n3"), List.of(4L, "n4"), List.of(5L, "n5")), rows);
        assertEquals(List.of("/tables/t/rows?startIndex=0&maxResults=2", "/tables/t/rows?startIndex=2&maxResults=2",
                "/tables/t/rows?startIndex=4&maxResults=2"), requests);
    }

    @Test
    void jobResultsFollowThePageToken() throws Exception {
        try (BigQueryStandIn host = new BigQueryStandIn(0, 0, new StringReader(
                "CREATE SCHEMA d; CREATE TABLE d.big AS SELECT X AS n, CAST(X AS VARCHAR) AS s FROM SYSTEM_RANGE(1, 2500);"))) {
            Properties p = new Properties();
            p.setProperty("Project", "p");
            p.setProperty("RestURL", "http://127.0.0.1:" + host.restPort() + "/bigquery/v2/");
            MetaMap map = new MetaMap();
            map.addSchema(new Schema("PUBLIC", false, true));
            GoogleBigQuerySession session = new GoogleBigQuerySession(new ConnectionProperties(p), map);
            // read over REST, not through the Storage Read API
            session.setStorageApiApplicable(false);
            ResultSetBase rows = GoogleBigQueryJob.run(session,
                    PassthruSyntax.classifyPassthru(session, "SELECT n, s FROM d.big ORDER BY n"), List.of()).openRows();
            for (long i = 1; i <= 2500; i++) {
                assertTrue(rows.read());
                assertEquals(i, rows.getData(0));
                assertEquals(String.valueOf(i), rows.getData(1));
            }
            assertFalse(rows.read());
        }
    }

    @Test
    void filterValueFillsPathAndCsvIsMappedByHeader() {
        PropertyMap props = new PropertyMap();
        props.put("t*path1", "tables/{id}/export");
        props.put("t*path2", "tables");
        props.put("t.id", "id;rowid");
        props.put("t.label", "label");
        responder = uri -> new String[] {"200", "text/csv", "label,id\r\n\"x,y\",7\r\nz,8\r\n"};
        List<List<Object>> rows = readAll(props, table -> new ParamExpression(ParamExpression.EQUALS,
                table.getColumn("id"), new ValueExpression(ValueExpression.PARAMETER, "a b")));
        assertEquals(List.of(List.of("7", "x,y"), List.of("8", "z")), rows);
        assertEquals("/tables/a%20b/export", requests.get(0));
    }

    @Test
    void httpErrorFailsTheRead() {
        PropertyMap props = new PropertyMap();
        props.put("t*path1", "tables");
        props.put("t.id", "id");
        responder = uri -> new String[] {"404", "application/json", "{\"error\":{\"message\":\"Not found: Table\"}}"};
        DriverException e = assertThrows(DriverException.class, () -> readAll(props, null));
        assertEquals(9957, e.getCode());
        assertEquals(true, e.getMessage().contains("Not found: Table"), e.getMessage());
    }
}
