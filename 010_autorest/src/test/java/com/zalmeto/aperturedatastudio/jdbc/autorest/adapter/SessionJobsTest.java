package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.JsonServer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ContentType2;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.refiners.GoogleGzipRefiner;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 5 (OSCKA login) and 6 (Google refinement) on an AutoRESTSession.
 */
class SessionJobsTest
{
    static AutoRESTSession session(Map<String, Object> values) throws Exception
    {
        ConnectionOptions co = AutoRESTConfigTemplate.INSTANCE.getTemplate().createOptions(null, values);
        return new AutoRESTSession(new DriverContext("AutoREST"), new IoSettings(0, 0), co, co, new MetaSource(false));
    }

    @Test
    void osckaLogsInWithTwoPostsThenSendsTokenHeader() throws Exception
    {
        try (JsonServer server = new JsonServer(ex -> {
            String p = ex.getRequestURI().getPath();
            if (p.endsWith("/integration/authorize"))
                return new Object[] { 200, "{\"authenticationToken\":\"T1\"}" };
            if (p.endsWith("/auth/authorize"))
                return new Object[] { 200, "{\"authenticationToken\":\"{\\\"userToken\\\":\\\"U2\\\"}\"}" };
            return new Object[] { 200, "[]" };
        }))
        {
            AutoRESTSession s = session(Map.of("ServerName", server.base(), "User", "u", "Password", "pw",
                    "SecurityToken", "acme", "ClientID", "cid", "ClientSecret", "sec"));
            OSCKA auth = new OSCKA();
            s.setAuthenticationModel(auth);
            HttpRequestBase get = HttpMethod.GET.forUri(server.base() + "/items");
            assertEquals(200, s.doREST(get, ErrorOperation.SELECT, null, ContentType2.JSON, "test").getStatusCode());

            assertEquals(3, server.requests.size());
            assertEquals("POST /km/api/latest/auth/integration/authorize|{\"siteName\":\"acme\",\"localeId\":\"en_US\"}|{\"login\":\"u\",\"password\":\"pw\",\"siteName\":\"acme\"}",
                    server.requests.get(0));
            assertEquals("POST /km/api/latest/auth/authorize|{\"siteName\":\"acme\",\"localeId\":\"en_US\",\"integrationUserToken\":\"T1\"}|userName=cid&password=sec&siteName=acme&userExternalType=ACCOUNT",
                    server.requests.get(1));
            assertEquals("GET /items|{\"siteName\":\"acme\",\"localeId\":\"en_US\",\"integrationUserToken\":\"T1\",\"userToken\":\"U2\"}|",
                    server.requests.get(2));
        }
    }

    @Test
    void osckaFailedLoginKeepsAuthenticationPending() throws Exception
    {
        try (JsonServer server = new JsonServer(ex -> new Object[] { 401, "{}" }))
        {
            AutoRESTSession s = session(Map.of("ServerName", server.base(), "User", "u", "Password", "pw",
                    "SecurityToken", "acme", "ClientID", "cid", "ClientSecret", "sec"));
            OSCKA auth = new OSCKA();
            PhoenixException e = assertThrows(PhoenixException.class, () -> auth.authenticate(s));
            assertEquals(9905, e.getErrorCode());
            assertTrue(auth.authenticationPending());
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
    void googleRulesTurnNotFoundIntoZeroRowsAndLoginBadRequestOnly() throws Exception
    {
        try (JsonServer server = new JsonServer(ex -> new Object[] { ex.getRequestURI().getPath().equals("/missing") ? 404 : 400, "{}" }))
        {
            AutoRESTSession s = session(Map.of());
            var rules = new GoogleGzipRefiner().getRestActions(s);
            assertEquals(404, s.doREST(HttpMethod.GET.forUri(server.base() + "/missing"), ErrorOperation.SELECT, rules, ContentType2.JSON, "t").getStatusCode());
            assertEquals(400, s.doREST(HttpMethod.POST.forUri(server.base() + "/bad"), ErrorOperation.LOGIN, rules, ContentType2.JSON, "t").getStatusCode());
            assertThrows(PhoenixException.class, () -> s.doREST(HttpMethod.POST.forUri(server.base() + "/bad"), ErrorOperation.INSERT, rules, ContentType2.JSON, "t"));
            assertThrows(PhoenixException.class, () -> s.doREST(HttpMethod.GET.forUri(server.base() + "/missing"), ErrorOperation.SELECT, null, ContentType2.JSON, "t"));
        }
    }
}
