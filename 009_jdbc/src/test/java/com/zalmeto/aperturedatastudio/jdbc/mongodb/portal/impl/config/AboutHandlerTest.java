package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.PropertiesAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The About page and the UI resources of a driver whose settings (sample.properties) ship beside it.
 */
class AboutHandlerTest {

    /** A driver named "Sample": its version and build id come from sample.properties. */
    static class SampleDriver extends BaseDriver {
        @Override public String[] getThirdPartyComponents(Caller caller) { return new String[0]; }
        @Override public String getUITestConnectQuery() { return "SELECT 1"; }
        @Override public String[] getUIResources() { return new String[] {"page.html.gz", "missing.png"}; }
        @Override public SchemaHandlerAPI newSchemaHandler() { return null; }
        @Override public PropertiesAPI getDriverProperties(String url, Map<String, IssueAPI> issues) { return null; }
        @Override public void commandRecToZip(String recorderDir, String configDir, String zipFile, PrintStream out) { }
        @Override public Object commandTypeMetadata() { return new JSONObject(); }
        @Override public Connection connect(String url, Properties info) { return null; }
        @Override public boolean acceptsURL(String url) { return false; }
        @Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
        @Override public boolean jdbcCompliant() { return false; }
        @Override public Logger getParentLogger() { return null; }
        @Override public String[] getSecretPropertyNames() { return new String[0]; }
        @Override public String[] getPathPropertyNames() { return new String[0]; }
        @Override public void commandDitaModel(String dita, String longCB, String url, String outputDir) { }
        @Override public void commandOptions(Caller caller, PrintStream out) { }
        @Override public void commandServer(String[] args) { }
        @Override public OAuthHandlerAPI newOAuthHandler(String callbackUri, int callbackTimeout) { return null; }
        @Override public ResponseAPI executeGetForUI(String path) { return null; }
        @Override public ResponseAPI executePostForUI(String path, byte[] body) { return null; }
        @Override public void enableOAuthForUI(int port) { }
        @Override public void setODBC(boolean odbc) { }
        @Override public boolean isODBC() { return false; }
    }

    @Test
    void aboutShowsNameAndVersionWithBuildId() throws Exception {
        ResponseBuilder response = new AboutHandler(new SampleDriver(), Caller.JDBC).aboutResponse();
        assertEquals(200, response.getStatus());
        assertEquals("application/json", response.getMIME());
        JSONObject about = new JSONObject(new String((byte[]) response.getEntity(), StandardCharsets.UTF_8));
        assertEquals("Sample", about.getString("Name"));
        assertEquals("4.2.7.31", about.getString("Version"));
    }

    @Test
    void uiResourceIsUnpackedFromItsGzippedForm() throws Exception {
        UiResourceHandler handler = new UiResourceHandler(new SampleDriver(), Caller.JDBC);
        ResponseBuilder page = handler.handle("/ui/page.html");
        assertEquals(200, page.getStatus());
        assertEquals("text/html", page.getMIME());
        assertEquals("<html>sample</html>", new String((byte[]) page.getEntity(), StandardCharsets.UTF_8));
        // listed but not shipped
        assertThrows(FileNotFoundException.class, () -> handler.handle("/ui/missing.png"));
        // not listed
        assertEquals(null, handler.handle("/ui/other.html"));
    }

    @Test
    void driverPropertiesListEachIssue() throws Exception {
        SampleDriver driver = new SampleDriver() {
            @Override
            public PropertiesAPI getDriverProperties(String url, Map<String, IssueAPI> issues) {
                issues.put("Bad", new com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.DriverPropertiesJson(
                        new IllegalArgumentException("not a number: " + url)));
                return null;
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("dv", "x");
        ResponseBuilder response = new DriverPropertiesHandler(driver, Caller.JDBC).handle(params);
        JSONObject json = new JSONObject(new String((byte[]) response.getEntity(), StandardCharsets.UTF_8));
        assertEquals("not a number: x", json.getJSONObject("Bad").getString("problem"));
        assertEquals(false, json.getJSONObject("Bad").getBoolean("used"));
    }
}
