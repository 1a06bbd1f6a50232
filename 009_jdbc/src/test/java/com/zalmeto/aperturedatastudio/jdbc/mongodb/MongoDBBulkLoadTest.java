package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoadFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BulkLoadBase;
import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The bulk load object of a connection (DDBulkLoadFactory) opens a bulk load of a table in
 * the engine, which asks the table's source for a bulk job. The MongoDB source takes none, so a
 * load is refused as a whole and no row reaches the collection.
 */
class MongoDBBulkLoadTest {

    @Test
    void bulkLoadIntoACollectionIsRefused(@TempDir Path mapDir) throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoCollection<?> orders = backend.resolveDatabase("bulk").createCollectionOrThrowIfExists("orders");
        orders.addDocument(new Document("_id", 1).append("item", "pen").append("qty", 10));
        orders.addDocument(new Document("_id", 2).append("item", "ink").append("qty", 25));
        MongoCollection<?> archive = backend.resolveDatabase("bulk").createCollectionOrThrowIfExists("archive");
        archive.addDocument(new Document("_id", 100).append("item", "old").append("qty", 1));
        MongoServer server = new MongoServer(backend);
        String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + server.bind().getPort()
                + ";DatabaseName=bulk;CreateMap=ForceNew;SchemaMap=" + mapDir;
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            BulkLoadBase load = (BulkLoadBase) DDBulkLoadFactory.getInstance(c);
            load.setTableName("archive");

            load.setColumnList("_ID,ITEM,QTY");
            try (ResultSet rows = s.executeQuery("SELECT _ID, ITEM, QTY FROM orders")) {
                SQLException refused = assertThrows(SQLException.class, () -> load.load(rows));
                assertEquals("0A000", refused.getSQLState());
            }
            assertEquals(1, archive.count());

            // The columns are checked against the table before the source is asked.
            load.setColumnList("_ID,PRICE");
            try (ResultSet rows = s.executeQuery("SELECT _ID, QTY FROM orders")) {
                SQLException unknown = assertThrows(SQLException.class, () -> load.load(rows));
                assertTrue(unknown.getMessage().contains("PRICE"), unknown.getMessage());
            }
        } finally {
            server.shutdownNow();
        }
    }
}
