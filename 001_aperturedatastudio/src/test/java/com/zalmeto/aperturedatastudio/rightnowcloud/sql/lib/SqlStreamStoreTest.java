package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.CloudDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Metadata kept in a JDBC database (persistenceID), here an in-process H2 database. */
class SqlStreamStoreTest {

    static final String URL = "jdbc:h2:mem:cloudstreams;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
    static Connection keep;

    @BeforeAll
    static void createTables() throws Exception {
        keep = DriverManager.getConnection(URL);
        try (Statement s = keep.createStatement()) {
            for (String t : new String[] {"Config", "Script"})
                s.execute("CREATE TABLE CloudDB_" + t + " (UserDSID INT, XMLData BLOB)");
            for (String t : new String[] {"Native", "Map"})
                s.execute("CREATE TABLE CloudDB_" + t + " (UserDSID INT, XMLData BLOB, SchemaName VARCHAR(128))");
            s.execute("CREATE TABLE CloudDB_Log (UserDSID INT, SequenceNumber INT, Event VARCHAR(4000))");
            s.execute("CREATE TABLE CloudDB_Properties (UserDSID INT, Name VARCHAR(256), Value VARCHAR(4000))");
        }
    }

    static SqlStreamStore store(int dsid) throws Exception {
        return new SqlStreamStore(new CloudDatabase(Logger.getLogger("test")), URL, dsid);
    }

    static byte[] read(SqlStreamStore store, String name) throws IOException {
        try (InputStream in = store.openInputStream(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    void schemaStreamsAreKeptPerDataSourceAndSchema() throws Exception {
        SqlStreamStore store = store(7);
        byte[] xml = "<schema name='RIGHTNOW'/>".getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = store.create("db.RIGHTNOW.native")) {
            out.write(xml);
        }
        assertTrue(store.exists("db.RIGHTNOW.native"));
        assertArrayEquals(xml, read(store, "db.RIGHTNOW.native"));
        assertFalse(store.exists("db.OTHER.native"));
        assertFalse(store(8).exists("db.RIGHTNOW.native"));

        try (OutputStream out = store.create("db.RIGHTNOW.native")) {
            out.write("<schema/>".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("<schema/>", new String(read(store, "db.RIGHTNOW.native"), StandardCharsets.UTF_8));
        store.remove("db.RIGHTNOW.native");
        assertFalse(store.exists("db.RIGHTNOW.native"));
    }

    @Test
    void propertiesAreStoredAsRows() throws Exception {
        SqlStreamStore store = store(9);
        try (OutputStream out = store.openOutput("db.properties.new")) {
            out.write("version=1\nreadonly=true\n".getBytes(StandardCharsets.UTF_8));
        }
        store.renameElement("db.properties.new", "db.properties");
        Properties props = new Properties();
        try (InputStream in = store.openInputStream("db.properties")) {
            props.load(in);
        }
        assertEquals("1", props.getProperty("version"));
        assertEquals("true", props.getProperty("readonly"));
        assertThrows(IOException.class, () -> store.renameElement("db.properties.new", "other.properties"));
        assertThrows(IOException.class, () -> store.openInputStream("db.unknown"));
    }
}
