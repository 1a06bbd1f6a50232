package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.AutoRESTLocal;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ResponseContentType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.refiners.GoogleGzipRefiner;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.rest.RestStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OSCKA login through the start and the Google refinement, against the REST stand-in.
 */
class SessionJobsTest
{
    static AutoRESTSession session(Map<String, Object> values) throws Exception
    {
        ConnectionOptions co = AutoRESTConfigTemplate.INSTANCE.getTemplate().createOptions(null, values);
        return new AutoRESTSession(new DriverContext("AutoREST"), new IoSettings(0, 0), co, co, new MetaSource(false));
    }

    private static RestStandIn standIn(Path dir) throws Exception
    {
        Files.createDirectories(dir.resolve("api"));
        Files.writeString(dir.resolve("api/items.json"), "[{\"id\":1,\"name\":\"pen\"}]");
        return new RestStandIn(0, dir, "u:pw", "cid:sec");
    }

    @Test
    void osckaLogsInAndItsTokenOpensTheService(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir))
        {
            String url = AutoRESTLocal.PREFIX + "AuthenticationMethod=OSCKA;ServerName=http://localhost:" + s.getPort() + ";User=u;SecurityToken=acme;ClientID=cid;ClientSecret=sec;Sample=/api/items;Password=";
            try (Connection c = DriverManager.getConnection(url + "pw");
                 ResultSet rs = c.createStatement().executeQuery("SELECT name FROM autorest.items"))
            {
                assertTrue(rs.next());
                assertEquals("pen", rs.getString(1));
            }
            assertEquals(9905, assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "bad")).getErrorCode());
        }
    }

    @Test
    void googleRefinementAppliesToHttpsGoogleHostsOnly() throws Exception
    {
        AutoRESTSession s = session(Map.of());
        HttpRequestBase google = HttpMethod.GET.forUri("https://www.googleapis.com/drive/v3/files");
        assertInstanceOf(GoogleGzipRefiner.class, Refinements.find(s, google));
        assertNull(Refinements.find(s, HttpMethod.GET.forUri("http://www.googleapis.com/x")));
        assertNull(Refinements.find(s, HttpMethod.GET.forUri("https://google.com/x")));

        s.applyUserAgent(google);
        assertEquals("Acme Data AutoREST Driver (gzip)", google.getFirstHeader("User-Agent").getValue());
        HttpRequestBase other = HttpMethod.GET.forUri("https://example.org/x");
        s.applyUserAgent(other);
        assertEquals("AutoREST Driver", other.getFirstHeader("User-Agent").getValue());
    }

    @Test
    void googleRulesTurnNotFoundIntoZeroRowsLoginBadRequestOnlyAndRetryTooManyRequests(@TempDir Path dir) throws Exception
    {
        System.setProperty("rest.rate", "1");
        try (RestStandIn server = new RestStandIn(0, Files.createDirectories(dir.resolve("api")).getParent()))
        {
            System.clearProperty("rest.rate");
            String base = "http://localhost:" + server.getPort();
            AutoRESTSession s = session(Map.of());
            var rules = new GoogleGzipRefiner().getRestActions(s);
            assertEquals(404, s.doREST(HttpMethod.GET.forUri(base + "/missing"), ErrorOperation.SELECT, rules, ResponseContentType.JSON, "t").getStatusCode());
            assertEquals(404, s.doREST(HttpMethod.GET.forUri(base + "/missing"), ErrorOperation.SELECT, rules, ResponseContentType.JSON, "t").getStatusCode());
            assertThrows(PhoenixException.class, () -> s.doREST(HttpMethod.GET.forUri(base + "/missing"), ErrorOperation.SELECT, null, ResponseContentType.JSON, "t"));
        }
    }
}
