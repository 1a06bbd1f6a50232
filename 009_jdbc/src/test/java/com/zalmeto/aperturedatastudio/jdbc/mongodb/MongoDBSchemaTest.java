package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import com.ddtek.portal.api.IssueAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Schema discovery through the portal's schema handler, and the driver properties. */
class MongoDBSchemaTest {

    @TempDir
    Path mapFolder;

    /**
     * SchemaHandler connects, the map is built from listDatabases/listCollections/sampling;
     * the second request opens the map again from its files.
     */
    @Test
    void schemaHandlerDescribesTheSampledCollection() throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoServer server = new MongoServer(backend);
        int port = server.bind().getPort();
        MongoCollection<?> orders = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders");
        orders.addDocument(new Document("_id", 1).append("item", "pen").append("qty", 5));
        // price and the list only in the second document: found by sampling, not by the first row
        orders.addDocument(new Document("_id", 2).append("item", "ink").append("qty", 7).append("price", 2.5)
                .append("tags", Arrays.asList("a", "b")));
        // every database the server lists becomes a schema of the map
        backend.resolveDatabase("stock").createCollectionOrThrowIfExists("items").addDocument(new Document("_id", "a1").append("left", 3));
        try {
            Map<String, String> params = new HashMap<>();
            params.put("dv", "jdbc:zalmeto:mongodb://127.0.0.1:" + port + ";DatabaseName=shop;SchemaMap=" + mapFolder);
            params.put("schema", "SHOP");
            params.put("entityNames", "ORDERS");
            JSONObject details = new JSONObject(new MongoDBDriver().newSchemaHandler().getJSONResponse(params, "", "ENTITYDETAILS"));
            assertFalse(details.has("error"), details.toString());
            Map<String, JSONObject> columns = new HashMap<>();
            JSONArray list = details.getJSONArray("details");
            for (int i = 0; i < list.length(); i++) {
                columns.put(list.getJSONObject(i).getString("COLUMN_NAME"), list.getJSONObject(i));
            }
            assertEquals(new TreeSet<>(Arrays.asList("_ID", "ITEM", "PRICE", "QTY", "TAGS_1", "TAGS_2")), new TreeSet<>(columns.keySet()));
            assertTrue(columns.get("_ID").getBoolean("isPrimarykey"));
            assertEquals("INTEGER", columns.get("QTY").getString("DATA_TYPE"));
            assertEquals("DOUBLE", columns.get("PRICE").getString("DATA_TYPE"));
            assertEquals("price/*", columns.get("PRICE").getString("metaPath"));

            JSONObject relations = new JSONObject(new MongoDBDriver().newSchemaHandler().getJSONResponse(params, "", "ENTITYRELATIONS"));
            assertFalse(relations.has("error"), relations.toString());
            assertEquals("ORDERS", new JSONObject(relations.getJSONArray("entityList").getString(0)).getString("tableName"));
            params.put("schema", "STOCK");
            relations = new JSONObject(new MongoDBDriver().newSchemaHandler().getJSONResponse(params, "", "ENTITYRELATIONS"));
            assertEquals("ITEMS", new JSONObject(relations.getJSONArray("entityList").getString(0)).getString("tableName"));
        } finally {
            server.shutdownNow();
        }
    }

    /** The details of a table hold its own columns only, not those of a table whose name is part of its name. */
    @Test
    void entityDetailsHoldOnlyTheRequestedTable() throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoServer server = new MongoServer(backend);
        int port = server.bind().getPort();
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders").addDocument(new Document("_id", 1).append("item", "pen"));
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("order").addDocument(new Document("_id", 2).append("size", 3));
        try {
            Map<String, String> params = new HashMap<>();
            params.put("dv", "jdbc:zalmeto:mongodb://127.0.0.1:" + port + ";DatabaseName=shop;SchemaMap=" + mapFolder);
            params.put("schema", "SHOP");
            params.put("entityNames", "ORDERS");
            JSONObject details = new JSONObject(new MongoDBDriver().newSchemaHandler().getJSONResponse(params, "", "ENTITYDETAILS"));
            TreeSet<String> columns = new TreeSet<>();
            details.getJSONArray("details").forEach(c -> columns.add(((JSONObject) c).getString("TABLE_NAME") + "." + ((JSONObject) c).getString("COLUMN_NAME")));
            assertEquals(new TreeSet<>(Arrays.asList("ORDERS._ID", "ORDERS.ITEM")), columns);
        } finally {
            server.shutdownNow();
        }
    }

    /** A schema-map option given in the URL shapes the map the first connect builds. */
    @Test
    void schemaFormatOfTheUrlShapesTheFirstMap() throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoServer server = new MongoServer(backend);
        int port = server.bind().getPort();
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders")
                .addDocument(new Document("_id", 1).append("item", "pen").append("addr", new Document("city", "Oslo"))
                        .append("tags", Arrays.asList("a", "b")));
        try {
            Map<String, String> params = new HashMap<>();
            params.put("dv", "jdbc:zalmeto:mongodb://127.0.0.1:" + port + ";DatabaseName=shop;SchemaFormat=NormalizeAll;SchemaMap=" + mapFolder);
            params.put("schema", "SHOP");
            params.put("entityNames", "ADDR");
            // the embedded document becomes a table of its own instead of a JSON column
            JSONObject details = new JSONObject(new MongoDBDriver().newSchemaHandler().getJSONResponse(params, "", "ENTITYDETAILS"));
            assertFalse(details.has("error"), details.toString());
            JSONArray list = details.getJSONArray("details");
            assertTrue(list.toList().stream().anyMatch(c -> "CITY".equals(((Map<?, ?>) c).get("COLUMN_NAME"))), list.toString());
            // the child table's key refers to its parent's key
            try (Connection con = DriverManager.getConnection(params.get("dv"));
                 ResultSet keys = con.getMetaData().getImportedKeys(null, "SHOP", "ADDR")) {
                assertTrue(keys.next());
                assertEquals("ORDERS", keys.getString("PKTABLE_NAME"));
                assertEquals("_ID", keys.getString("PKCOLUMN_NAME"));
                assertEquals("ADDR", keys.getString("FKTABLE_NAME"));
                assertEquals(1, keys.getInt("KEY_SEQ"));
                assertFalse(keys.next());
            }
            // and the portal's relation tree nests it under its parent, beside the array's own table
            JSONObject relations = new JSONObject(new MongoDBDriver().newSchemaHandler().getJSONResponse(params, "", "ENTITYRELATIONS"));
            JSONObject orders = new JSONObject(relations.getJSONArray("entityList").getString(0));
            assertEquals("ORDERS", orders.getString("tableName"), relations.toString());
            TreeSet<String> children = new TreeSet<>();
            orders.getJSONArray("childEntity").forEach(c -> children.add(((JSONObject) c).getString("tableName")));
            assertEquals(new TreeSet<>(Arrays.asList("ADDR", "TAGS")), children, relations.toString());
        } finally {
            server.shutdownNow();
        }
    }

    /** The portal's metadata page answers a request for relations with the tables and their child tables. */
    @Test
    void metadataPageListsRelationsWhenAsked() throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoServer server = new MongoServer(backend);
        int port = server.bind().getPort();
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders")
                .addDocument(new Document("_id", 1).append("item", "pen").append("addr", new Document("city", "Oslo")));
        MongoDBDriver driver = new MongoDBDriver();
        try {
            String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + port + ";DatabaseName=shop;SchemaFormat=NormalizeAll;SchemaMap=" + mapFolder;
            JSONObject response = new JSONObject(new String((byte[]) ((ResponseBuilder) driver.executeGetForUI("/metadata?schema=SHOP&arc_relations=true&url="
                    + URLEncoder.encode(url, "UTF-8"))).getEntity(), StandardCharsets.UTF_8));
            assertFalse(response.has("error"), response.toString());
            JSONArray relations = response.getJSONArray("arc_relations");
            assertEquals(1, relations.length(), response.toString());
            JSONObject orders = new JSONObject(relations.getString(0));
            assertEquals("ORDERS", orders.getString("tableName"));
            assertEquals("ADDR", orders.getJSONArray("childEntity").getJSONObject(0).getString("tableName"));
        } finally {
            driver.getCachedConnection().closeCachedConnection();
            server.shutdownNow();
        }
    }

    /** The properties of a connection string, with what the driver made of each one. */
    @Test
    void driverPropertiesReportEachOption() throws Exception {
        Map<String, IssueAPI> issues = new LinkedHashMap<>();
        ConnectionOptions options = (ConnectionOptions) new MongoDBDriver().getDriverProperties(
                "jdbc:zalmeto:mongodb://db.example:27018;DatabaseName=shop;NativeFetchSize=1;Foo=1;CreateMap=Bogus", issues);
        assertNotNull(options);
        assertEquals("shop", options.getString("DatabaseName"));
        // the fetch-size rule raises values of 1 or less to 2
        assertEquals(2, options.getInteger("NativeFetchSize"));
        assertTrue(issues.get("databasename").isUsed());
        assertFalse(issues.get("foo").isUsed());
        assertNotNull(issues.get("createmap").getProblem());
        assertEquals("NotExist", options.getString("CreateMap"));
    }
}
