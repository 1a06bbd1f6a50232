package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.SharePointDriver;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.AndExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.ComparisonExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.FieldExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.InExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.IsNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.NotExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.OrExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.Query;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.ReferenceExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.TableExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reading rows and writing $filter over the lists table of the test service. */
class ODataReadTest {
    private static HttpServer server;
    private static String base;
    private static ConnectionContext session;
    private static ODataMetaObject lists;

    @BeforeAll
    static void load() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body;
            if (path.endsWith("$metadata")) {
                try (InputStream in = ODataReadTest.class.getResourceAsStream("/sp-v4.edmx")) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else if (path.equals("/svc/root")) {
                body = "{\"id\":\"r\",\"lists\":[{\"id\":\"l1\",\"title\":\"O'Brien\",\"price\":1.5},{\"id\":\"l2\",\"title\":null}],"
                    + "\"lists@odata.nextLink\":\"" + base + "/svc/lists?page=2\"}";
            } else {
                body = "{\"value\":[{\"id\":\"l3\",\"title\":\"C\",\"price\":3}]}";
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith("$metadata") ? "application/xml" : "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        Properties info = new Properties();
        info.setProperty(ConnectionContext.SERVICE_URL, base + "/svc");
        SharePointDriver driver = (SharePointDriver) DriverManager.getDriver(SharePointDriver.URL_PREFIX);
        ODataMetaData metaData = driver.loadMetaData(SharePointDriver.URL_PREFIX, info);
        lists = (ODataMetaObject) metaData.getPackage(0).getMetaObject("lists");
        session = (ConnectionContext) new SharePointFactory().createSession(new Environment(driver.getParentLogger()),
            SharePointConfigTemplate.INSTANCE.createSettings(info), new PropertySet(info), new MetaInfo("test"));
    }

    @AfterAll
    static void stop() {
        session.close();
        server.stop(0);
    }

    private static FieldExpression field(String name) {
        return new FieldExpression((PxoProperty) lists.getField(name));
    }

    @Test
    void collectionRowsAreReadThenTheNextLinkPage() {
        Query query = new Query(new TableExpression(lists), null, field("id"), field("price"));
        ODataResultSet rows = new ODataService(session).readCollection(query, URI.create(base + "/svc/root"));
        List<Object> ids = new ArrayList<>();
        List<Object> prices = new ArrayList<>();
        while (rows.next()) {
            ids.add(rows.getValue(0));
            prices.add(rows.getValue(1));
        }
        rows.close();
        assertEquals(List.of("l1", "l2", "l3"), ids);
        assertEquals(new BigDecimal("1.5"), prices.get(0));
        assertEquals(null, prices.get(1));
        assertEquals(new BigDecimal("3"), prices.get(2));
        assertEquals(2, session.getWebServiceFetchCount());
    }

    @Test
    void filtersAreWrittenAsODataFilterExpressions() {
        ODataFilterWriter writer = new ODataFilterWriter(session);
        assertEquals("(title eq 'O''Brien') and ((price gt 1.5) or (not (title eq null)))", writer.buildFilter(new AndExpression(
            new ComparisonExpression(ComparisonExpression.EQ, field("title"), "O'Brien"),
            new OrExpression(new ComparisonExpression(ComparisonExpression.GT, field("price"), new BigDecimal("1.5")),
                new NotExpression(new IsNullExpression(field("title")))))));
        assertEquals("(id eq 'a' or id eq 'b')", writer.buildFilter(new InExpression(field("id"), "a", "b")));
    }

    @Test
    void likePatternsBecomeStringFunctions() {
        ODataFilterWriter writer = new ODataFilterWriter(session);
        assertEquals("contains(title,'abc')", writer.buildFilter(new ComparisonExpression(ComparisonExpression.LIKE, field("title"), "%abc%")));
        assertEquals("startswith(title,'ab')", writer.buildFilter(new ComparisonExpression(ComparisonExpression.LIKE, field("title"), "ab%")));
        assertEquals("endswith(title,'b%c')", writer.buildFilter(new ComparisonExpression(ComparisonExpression.LIKE, field("title"), "%b\\%c")));
        assertEquals("title ge ''", writer.buildFilter(new ComparisonExpression(ComparisonExpression.LIKE, field("title"), "%")));
        assertEquals("title eq 'x'", writer.buildFilter(new ComparisonExpression(ComparisonExpression.LIKE, field("title"), "x")));
    }

    @Test
    void pushdownCheckerRejectsInnerWildcardsAndReferences() {
        assertTrue(new ODataFilterPushdownChecker(session).isSupported(
            new ComparisonExpression(ComparisonExpression.LIKE, field("title"), "%abc%")));
        assertFalse(new ODataFilterPushdownChecker(session).isSupported(new AndExpression(
            new ComparisonExpression(ComparisonExpression.EQ, field("id"), "a"),
            new ComparisonExpression(ComparisonExpression.LIKE, field("title"), "a%b"))));
        assertThrows(IllegalStateException.class, () -> new ODataFilterPushdownChecker(session).isSupported(new ReferenceExpression()));
    }
}
