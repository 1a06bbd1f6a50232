package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.rest.RestStandIn;

import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BasicAuthSchemeTest
{
    private static RestStandIn jira;

    @BeforeAll
    static void start() throws Exception
    {
        jira = new RestStandIn(0, Path.of("../stubs/src/main/resources/stubs/rest/jira"), "jira:secret");
    }

    @AfterAll
    static void stop()
    {
        jira.close();
    }

    private static int call(AuthScheme scheme, AuthInfoBuilder session, RequestType type) throws Exception
    {
        HttpGet get = new HttpGet("http://localhost:" + jira.getPort() + "/rest/api/2/field");
        scheme.applyAuth(session, get, type);
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse r = client.execute(get))
        {
            return r.getStatusLine().getStatusCode();
        }
    }

    /** The Basic scheme builds its token from User ':' Password and sends it. */
    @Test
    void basicTokenIsAcceptedAndNotSentOnLogin() throws Exception
    {
        PropertySet options = new PropertySet(Map.of("User", "jira", "Password", "secret"));
        AuthInfoBuilder session = () -> options;
        BasicAuthScheme scheme = new BasicAuthScheme("Basic", null, null, null, AuthScheme.DEFAULT_PROPERTIES);
        scheme.acquireToken(session);
        assertEquals(200, call(scheme, session, RequestType.SELECT));
        assertEquals(401, call(scheme, session, RequestType.LOGIN));
    }

    /** A Digest challenge that offers several qop options and no opaque is answered with one qop and no opaque. */
    @Test
    void digestAnswersOneQopOfSeveral() throws Exception
    {
        PropertySet options = new PropertySet(Map.of("User", "jira", "Password", "secret"));
        DigestAuthScheme scheme = new DigestAuthScheme("Digest", null, null);
        BasicHttpResponse challenge = new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "Unauthorized");
        challenge.setHeader("WWW-Authenticate", "Digest realm=\"jira\", qop=\"auth,auth-int\", nonce=\"n1\"");
        scheme.handleResponse(challenge, RequestType.SELECT);
        HttpGet get = new HttpGet("http://localhost/rest/api/2/field");
        scheme.applyAuth(() -> options, get, RequestType.SELECT);
        String header = get.getFirstHeader("Authorization").getValue();
        assertTrue(header.contains(", qop=auth, nc=00000001, "), header);
        assertFalse(header.contains("opaque"), header);
    }

    @Test
    void securityTokenWinsOverUserAndPassword() throws Exception
    {
        String token = Base64.getEncoder().encodeToString("jira:secret".getBytes("UTF-8"));
        PropertySet options = new PropertySet(Map.of("User", "other", "Password", "wrong", "SecurityToken", token));
        AuthInfoBuilder session = () -> options;
        BasicAuthScheme scheme = new BasicAuthScheme("Basic", null, null, null, AuthScheme.DEFAULT_PROPERTIES);
        scheme.acquireToken(session);
        assertEquals(200, call(scheme, session, RequestType.SELECT));
    }
}
