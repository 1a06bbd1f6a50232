package com.zalmeto.aperturedatastudio.jdbc.s4hana;

import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.StructureMode;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ComplexTypeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataPackage;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataProperty;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataSchema;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Connect and metadata jobs against an in-process HTTP server serving a small EDMX. */
class S4HanaDriverTest {
    private HttpServer server;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private String root;

    @BeforeEach
    void startServer() throws Exception {
        byte[] edmx;
        try (InputStream in = getClass().getResourceAsStream("/metadata.edmx")) {
            edmx = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            seen.add(path + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
            if (auth == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (path.endsWith("/$metadata") && !path.contains("MISSING")) {
                exchange.getResponseHeaders().add("Set-Cookie", "SAP_SESSIONID=abc; Path=/");
                exchange.getResponseHeaders().add("Content-Type", "application/xml");
                exchange.sendResponseHeaders(200, edmx.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(edmx);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        root = "http://localhost:" + server.getAddress().getPort() + "/sap/opu/odata";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private Properties props(String serviceList) {
        Properties info = new Properties();
        info.setProperty("ServiceList", serviceList);
        info.setProperty("ServiceRelativePath", "/sap/");
        info.setProperty("User", "tester");
        info.setProperty("Password", "secret");
        return info;
    }

    @Test
    void loadsEntitySetsAsTablesThroughTheRegisteredDriver() throws SQLException {
        S4HanaDriver driver = (S4HanaDriver) DriverManager.getDriver(S4HanaDriver.URL_PREFIX + root);
        NativeMetaData metaData = driver.loadMetaData(S4HanaDriver.URL_PREFIX + root, props("API_A, API_B"));

        assertEquals(2, metaData.getPackages().size());
        ODataPackage first = (ODataPackage) metaData.getPackages().get(0);
        assertEquals("API_A", first.getName());
        assertEquals(root + "/sap/API_A", first.getServiceUrl());
        assertTrue(first.isDefault());
        assertFalse(metaData.getPackages().get(1).isDefault());

        ODataSchema partners = first.getSchemas().get(0);
        assertEquals("Partners", partners.getName());
        assertEquals(2, first.getSchemas().size());
        assertTrue(partners.isOData2());
        List<Object> fields = partners.getFields();
        assertEquals(4, fields.size());
        ODataProperty id = (ODataProperty) fields.get(0);
        assertEquals(Types.VARCHAR, id.getInternalType().getSqlType());
        assertFalse(id.isNullable());
        assertEquals(10, id.getMaxLength());
        assertEquals(Types.TIME, ((ODataProperty) fields.get(2)).getInternalType().getSqlType());

        // The complex property is flattened; its nested complex field names the outermost one.
        ComplexTypeMetaObject address = (ComplexTypeMetaObject) fields.get(3);
        assertEquals(StructureMode.FLATTEN, address.getStructureMode());
        assertEquals("Address", address.getTypeName());
        ODataProperty street = (ODataProperty) address.getFields().get(0);
        assertTrue(street.isFiltersDisabled());
        ComplexTypeMetaObject location = (ComplexTypeMetaObject) address.getFields().get(1);
        assertEquals("Address", location.getPathName());
        assertSame(partners, location.getSchema());
        assertTrue(location.isOData2());
        assertEquals(2, location.getFields().size());

        // Credentials answer the challenge, and the session's cookie store carries the cookie
        // set by the first service to the second.
        assertTrue(seen.get(seen.size() - 1).endsWith("/sap/opu/odata/sap/API_B/$metadata cookie=SAP_SESSIONID=abc"), seen.toString());
    }

    @Test
    void failedMetadataFetchIsASqlError() {
        String url = S4HanaDriver.URL_PREFIX + root;
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new S4HanaDriver().loadMetaData(url, props("API_A,MISSING")));
        assertEquals(9504, ((SQLException) e.getCause()).getErrorCode());
        assertTrue(e.getMessage().contains("404"));

        assertThrows(SQLException.class, () -> new S4HanaDriver().connect(url, props("MISSING")));
        assertNull(assertDoesNotThrow(() -> new S4HanaDriver().connect("jdbc:other:x", new Properties())));
    }
}
