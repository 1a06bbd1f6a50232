package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.HandlerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Pair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ParameterizedStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataEntity;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OAuth2AuthSchemeTest
{
    /** Client credentials are exchanged for a token, which is sent as a Bearer header. */
    @Test
    void clientCredentialsGiveABearerToken() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String credentials = Base64.getEncoder().encodeToString("app:s3cret".getBytes(StandardCharsets.UTF_8));
        server.createContext("/oauth/token", x -> {
            String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = ("Basic " + credentials).equals(x.getRequestHeaders().getFirst("Authorization"))
                    && form.equals("grant_type=client_credentials");
            byte[] body = (ok ? "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\"}" : "{\"error\":\"invalid_client\"}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(ok ? 200 : 401, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try
        {
            Request session = new Request(null, null, new PropertySet(Map.of("ClientID", "app", "ClientSecret", "s3cret")),
                    new PropertySet(Map.of()), null)
            {
                @Override
                public URL getRESTConfigUrl()
                {
                    return null;
                }

                @Override
                public ResponseHandler createParseResponse(Pair context, HandlerConfig config)
                {
                    return null;
                }

                @Override
                public ParameterizedStatement getPathSelector()
                {
                    return null;
                }

                @Override
                public String getNativeCommandText(QueryStatement statement)
                {
                    return null;
                }

                @Override
                public ResultCursor executeReader(QueryStatement statement, long timeout, boolean cacheResults)
                {
                    return null;
                }

                @Override
                public int changeRows(ChangeSet changeSet)
                {
                    return 0;
                }

                @Override
                public long getTableRowCount(SqlSession database, MetadataEntity entity)
                {
                    return -1;
                }
            };
            OAuth2AuthScheme scheme = new OAuth2AuthScheme("OAuth2", "http://localhost:" + server.getAddress().getPort() + "/oauth/token");
            assertTrue(scheme.isTokenMissing());
            scheme.acquireToken(session);
            HttpGet get = new HttpGet("http://localhost/rest/api/2/field");
            scheme.applyAuth(session, get, RequestType.SELECT);
            assertEquals("Bearer tok-1", get.getFirstHeader("Authorization").getValue());
            session.getClient().close();
        }
        finally
        {
            server.stop(0);
        }
    }
}
