package com.zalmeto.aperturedatastudio.jdbc.s4hana;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceDriver;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.odata.ODataStandIn;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The driver through DriverManager against the OData stand-in: two v2 services behind Basic auth and a session cookie. */
class S4HanaDriverTest {
    private static final File DATA = new File("../stubs/src/main/resources/stubs/odata/s4hana");

    private static ODataStandIn standIn() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("user", "anna");
        settings.setProperty("password", "secret");
        settings.setProperty("pageSize", "2");
        return ODataStandIn.start(0, DATA, settings);
    }

    private static String url(ODataStandIn service, Path map) {
        return S4HanaDriver.URL_PREFIX + "http://localhost:" + service.getPort() + ";SchemaMap=" + map;
    }

    private static Properties info(String serviceList, String password) {
        Properties info = new Properties();
        info.setProperty("ServiceList", serviceList);
        info.setProperty("User", "anna");
        info.setProperty("Password", password);
        return info;
    }

    private static List<String> rows(ResultSet rs) throws SQLException {
        return ServiceDriver.rows(rs, " ");
    }

    @Test
    void sqlReadsTheEntitySetsOfTheServiceList(@TempDir Path map) throws Exception {
        try (ODataStandIn service = standIn();
             Connection c = DriverManager.getConnection(url(service, map), info("API_BUSINESS_PARTNER, API_PRODUCT_SRV", "secret"));
             Statement s = c.createStatement()) {
            assertEquals(List.of("1000010 Walldorf 2023-03-14 00:00:00.0 09:30:15 false", "1000030 Cork 2024-01-09 00:00:00.0 07:00:45 true"),
                rows(s.executeQuery("SELECT BusinessPartner, Address_CityName, CreationDate, CreationTime, IsMarkedForArchiving"
                    + " FROM A_BusinessPartner WHERE CreationTime < '10:00:00' ORDER BY 1")));
            assertEquals(List.of("O'Neil Supplies FLCU01", "O'Neil Supplies FLVN01"), rows(s.executeQuery(
                "SELECT p.BusinessPartnerFullName, r.BusinessPartnerRole FROM A_BusinessPartner p"
                    + " JOIN A_BusinessPartnerRole r ON r.BusinessPartner = p.BusinessPartner WHERE p.Address_PostalCode = 'T12' ORDER BY 2")));
            assertEquals(List.of("TG11 12.5 9000000001", "RM14 3.125 7"),
                rows(s.executeQuery("SELECT Product, GrossWeight, ProductVolumeCount FROM API_PRODUCT_SRV.A_Product WHERE GrossWeight > 1")));
        }
    }

    @Test
    void eachConnectionSignsInWithItsOwnCredentials(@TempDir Path map) throws Exception {
        try (ODataStandIn service = standIn()) {
            String url = url(service, map);
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url, info("API_PRODUCT_SRV", "wrong")).close());
            try (Connection c = DriverManager.getConnection(url, info("API_PRODUCT_SRV", "secret")); Statement s = c.createStatement()) {
                assertEquals(List.of("3"), rows(s.executeQuery("SELECT COUNT(*) FROM A_Product")));
            }
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url, info("API_PRODUCT_SRV", "wrong")).close());
        }
    }

    @Test
    void anUnknownServiceOrAnEmptyServiceListIsError9504(@TempDir Path map) throws Exception {
        try (ODataStandIn service = standIn()) {
            for (String serviceList : new String[] {"API_PRODUCT_SRV,API_NONE", ""}) {
                SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(service, map), info(serviceList, "secret")));
                assertEquals(9504, e.getErrorCode());
                assertTrue(e.getMessage().contains("HTTP 404"), e.getMessage());
            }
        }
    }

    @Test
    void aWriteIsRefusedWith9073AndItsText(@TempDir Path map) throws Exception {
        try (ODataStandIn service = standIn();
             Connection c = DriverManager.getConnection(url(service, map), info("API_BUSINESS_PARTNER", "secret"));
             Statement s = c.createStatement()) {
            SQLException e = assertThrows(SQLException.class,
                () -> s.executeUpdate("UPDATE A_BusinessPartner SET Address_CityName = 'Cork' WHERE BusinessPartner = '1000010'"));
            assertEquals("The data source does not support this operation.", e.getMessage());
        }
    }
}
