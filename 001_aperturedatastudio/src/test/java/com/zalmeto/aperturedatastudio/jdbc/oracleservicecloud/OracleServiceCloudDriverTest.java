package com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ConnectionProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class OracleServiceCloudDriverTest {

    static final String URL = "jdbc:zalmeto:oracleservicecloud://site.example";

    @Test
    void registersWithDriverManager() throws SQLException {
        assertInstanceOf(OracleServiceCloudDriver.class, DriverManager.getDriver(URL));
        assertFalse(new OracleServiceCloudDriver().acceptsURL("jdbc:other://x"));
    }

    @Test
    void mainPrintsDriverInfo() {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            OracleServiceCloudDriver.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String text = out.toString();
        assertTrue(text.contains(OracleServiceCloudDriver.class.getName()), text);
        assertTrue(text.contains("Driver version: 1.4.0.0"), text);
    }

    @Test
    void connectWithoutUserOrPasswordFailsWithTheMessageOfTheBundle() {
        SQLException noUser = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, new Properties()));
        assertEquals("08001", noUser.getSQLState());
        assertEquals("The required connection property user was not specified.", noUser.getMessage());

        Properties info = new Properties();
        info.setProperty("user", "admin");
        SQLException noPassword = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, info));
        assertTrue(noPassword.getMessage().contains("password"), noPassword.getMessage());
    }

    @Test
    void reportDatabaseNeedsReadOnly() {
        Properties info = new Properties();
        info.setProperty("user", "admin");
        info.setProperty("password", "secret");
        info.setProperty("readonly", "false");
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL + ";oracleserviceclouddatabase=report", info));
        assertEquals(7005, e.getErrorCode());
    }

    @Test
    void propertyInfoListsTheDriverOptionsWithTheirDefaults() throws SQLException {
        DriverPropertyInfo[] infos = new OracleServiceCloudDriver().getPropertyInfo(URL + ";wstimeout=30", new Properties());
        DriverPropertyInfo timeout = Arrays.stream(infos).filter(i -> i.name.equals("wstimeout")).findFirst().get();
        assertEquals("30", timeout.value);
        DriverPropertyInfo readOnly = Arrays.stream(infos).filter(i -> i.name.equals("readonly")).findFirst().get();
        assertEquals("true", readOnly.value);
        assertEquals(Arrays.asList("false", "true"), Arrays.asList(readOnly.choices));
        assertTrue(Arrays.stream(infos).anyMatch(i -> i.name.equals("servername") && i.value.equals("site.example")));
    }

    @Test
    void defaultCatalogIsTheDatabaseNameOrTheUserAsAnIdentifier() {
        OracleServiceCloudDriver driver = new OracleServiceCloudDriver();
        assertEquals("myuser1", driver.getDefaultCatalog(new ConnectionProperties("user=my-user 1", null)));
        assertEquals("USER123", driver.getDefaultCatalog(new ConnectionProperties("user=123", null)));
        assertEquals("DB", driver.getDefaultCatalog(new ConnectionProperties("user=x;databasename=DB", null)));
    }
}
