package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.portal.OAuthHandler;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command line (MongoDBDriver.main) and the configuration UI it serves (MongoDBPortal.main),
 * against an in-process MongoDB server holding cmdtest.orders.
 */
class MongoDBCommandTest {

    @TempDir
    static Path maps;
    private static MongoServer server;
    private static String url;

    @BeforeAll
    static void startServer() {
        MemoryBackend backend = new MemoryBackend();
        server = new MongoServer(backend);
        var orders = backend.resolveDatabase("cmdtest").createCollectionOrThrowIfExists("orders");
        for (int i = 1; i <= 3; i++) {
            Document d = new Document();
            d.put("_id", i);
            d.put("name", "n" + i);
            d.put("qty", i * 10);
            orders.addDocument(d);
        }
        // The schema map is kept in a folder of the test and rebuilt on every connect.
        url = "jdbc:zalmeto:mongodb://localhost:" + server.bind().getPort() + ";DatabaseName=cmdtest;CreateMap=ForceNew;SchemaMap=" + maps;
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    private static String run(Runnable main) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    void commandLine(@TempDir Path dita) throws Exception {
        assertEquals("MongoDB 1.0.0", run(() -> MongoDBDriver.main(new String[0])));

        JSONObject options = new JSONObject(run(() -> MongoDBDriver.main(new String[] {"--options"})));
        assertEquals("MongoDB", options.getString("driver"));
        assertTrue(options.getJSONArray("options").toString().contains("\"DatabaseName\""));

        JSONObject types = new JSONObject(run(() -> MongoDBDriver.main(new String[] {"--typemetadata"})));
        assertEquals(15, types.length());
        assertEquals(4, types.getJSONObject("INTEGER").getInt("DATA_TYPE"));
        assertTrue(types.getJSONObject("STRING").getBoolean("IS_DEFAULT_TYPE"));

        JSONObject model = new JSONObject(run(() -> MongoDBDriver.main(new String[] {"--model", dita.toString(), "true", url})));
        Path topic = Path.of(model.getJSONArray("list").getString(0));
        String text = Files.readString(topic);
        assertTrue(text.contains("<title>ORDERS</title>") && text.contains("<stentry>QTY</stentry>"), text);
    }

    @Test
    void configurationUi() throws Exception {
        String ui = run(() -> MongoDBPortal.main(new String[] {"--config", "0"}));
        assertTrue(ui.startsWith("http://localhost:"), ui);
        HttpClient client = HttpClient.newHttpClient();
        String dv = URLEncoder.encode(url, StandardCharsets.UTF_8);

        JSONObject about = get(client, ui + "about");
        assertEquals("MongoDB", about.getString("Name"));

        JSONObject props = get(client, ui + "driverproperties?dv=" + dv);
        assertEquals("cmdtest", props.getJSONObject("databasename").getString("value"));

        String sql = URLEncoder.encode("SELECT NAME, QTY FROM ORDERS WHERE QTY > 15 ORDER BY QTY DESC", StandardCharsets.UTF_8);
        JSONObject query = get(client, ui + "sql?dv=" + dv + "&sql=" + sql);
        assertEquals("[[\"n3\",\"30\"],[\"n2\",\"20\"]]", query.getJSONArray("rows").toString(), query.toString());

        JSONObject columns = get(client, ui + "metadata?url=" + dv + "&operation=columns&schemaName=CMDTEST&node=ORDERS");
        JSONArray items = columns.getJSONArray("items");
        assertEquals(3, items.length(), columns.toString());
        assertEquals("QTY", items.getJSONObject(2).getString("name"));

        // A page no handler has is answered, not dropped.
        assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(ui + "remote/none")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void configurationPages() throws Exception {
        String ui = run(() -> MongoDBPortal.main(new String[] {"--config", "0"}));
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(ui)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().startsWith("<!DOCTYPE html>") && page.body().contains("'driverproperties'"), page.body());
        assertTrue(get(client, ui + "config").getString("example").startsWith("jdbc:zalmeto:mongodb://"));
        HttpResponse<String> bye = client.send(HttpRequest.newBuilder(URI.create(ui + "bye")).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(bye.statusCode() == 200 && bye.body().contains("ended"), bye.body());

        // The page's connection test: a form POST to /sql without a statement runs the driver's test query.
        HttpResponse<String> test = client.send(HttpRequest.newBuilder(URI.create(ui + "sql"))
                .POST(HttpRequest.BodyPublishers.ofString("dv=" + URLEncoder.encode(url, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(new JSONObject(test.body()).getJSONArray("rows").toString().contains("\"ORDERS\""), test.body());
    }

    /** The UI's wait for an OAuth login whose browser never comes back ends, freeing the login and its listener. */
    @Test
    void abandonedOAuthLoginEnds() throws Exception {
        DriverManager.getDriver(url);
        Field wait = OAuthHandler.class.getDeclaredField("loginTimeoutMillis");
        wait.setAccessible(true);
        Object kept = wait.get(null);
        wait.set(null, 300L);
        int callback;
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            callback = free.getLocalPort();
        }
        try {
            OAuthHandler handler = new OAuthHandler("MongoDB", 0);
            String id = json(handler.doOAuth2Authorize(Map.of("ru", "http://localhost:" + callback + "/cb", "dv", url
                    + ";ClientID=app;ClientSecret=s3cret;AuthURI=http://127.0.0.1:9/auth;TokenURI=http://127.0.0.1:9/token"))).getString("oAuthID");
            assertEquals(302, handler.doOAuthRedirect("/oauth?oAuthID=" + id).getStatus());
            Map<String, String> poll = Map.of("oAuthID", id);
            assertEquals("OAuth login timed out", assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> json(handler.doOAuth2Authorize(poll))).getString("err"));
            assertEquals(400, handler.doOAuth2Authorize(poll).getStatus());
            new ServerSocket(callback, 0, InetAddress.getLoopbackAddress()).close();
        } finally {
            wait.set(null, kept);
        }
    }

    private static JSONObject json(ResponseAPI response) {
        return new JSONObject(new String((byte[]) response.getEntity(), StandardCharsets.UTF_8));
    }

    private static JSONObject get(HttpClient client, String uri) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(uri)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }
}
