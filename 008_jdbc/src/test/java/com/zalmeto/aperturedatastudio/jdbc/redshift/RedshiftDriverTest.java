package com.zalmeto.aperturedatastudio.jdbc.redshift;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Connect, the driver's version and URL, and the command line against the local
 * PostgreSQL server.
 */
class RedshiftDriverTest
{
    static final String URL = "jdbc:zalmeto:redshift://localhost:5432;databaseName=postgres";

    static Connection connect() throws SQLException
    {
        return DriverManager.getConnection(URL, "postgres", "postgres");
    }

    @Test
    void connectsThroughDriverManager() throws Exception
    {
        assertTrue(ServiceLoader.load(Driver.class).stream().anyMatch(p -> p.type() == RedshiftDriver.class));
        try (Connection c = connect()) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals("PostgreSQL", md.getDatabaseProductName());
            assertEquals(15, md.getDatabaseMajorVersion());
            // RedshiftImplConnection.getNameTypeLength: typlen of "name" (64) minus one
            assertEquals(63, md.getMaxTableNameLength());
            assertEquals(0, md.getMaxCatalogNameLength());
            assertEquals("postgres", c.getCatalog());
            // the driver's version, as main prints it, and the URL connected with
            assertEquals("1.0.0", md.getDriverVersion());
            assertEquals(1, md.getDriverMajorVersion());
            assertEquals(URL, md.getURL());
        }
    }

    @Test
    void refusesWrongPasswordAndForeignUrls() throws Exception
    {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, "postgres", "wrong"));
        assertEquals("28P01", e.getSQLState());
        // a URL of this driver whose options cannot be parsed is refused by the driver, not passed over
        SQLException bad = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL + ";S3Bucket='open", "postgres", "postgres"));
        assertTrue(bad.getMessage().contains("The connection URL is not valid"), bad.getMessage());
        Driver driver = new RedshiftDriver();
        assertFalse(driver.acceptsURL("jdbc:postgresql://localhost:5432/postgres"));
        assertNull(driver.connect("jdbc:postgresql://localhost:5432/postgres", new java.util.Properties()));
        assertTrue(driver.acceptsURL(URL));
    }

    @Test
    void mainPrintsDriverAndVersion()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            RedshiftDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Redshift JDBC Driver 1.0.0", buffer.toString().trim());
    }
}
