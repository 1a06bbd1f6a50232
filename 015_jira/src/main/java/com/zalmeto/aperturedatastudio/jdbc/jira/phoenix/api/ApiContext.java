package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthInfoBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthScheme;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * REST calls of a connection outside the query path: URLs under the service root, sent with the
 * connection's authentication, JSON responses.
 */
public class ApiContext
{
    private final String serviceRoot;
    private final CloseableHttpClient client;
    private final AuthScheme auth;
    private final AuthInfoBuilder session;
    private final Logger logger;

    public ApiContext(String serviceRoot, CloseableHttpClient client, AuthScheme auth, AuthInfoBuilder session, Logger logger)
    {
        this.serviceRoot = serviceRoot.endsWith("/") ? serviceRoot.substring(0, serviceRoot.length() - 1) : serviceRoot;
        this.client = client;
        this.auth = auth;
        this.session = session;
        this.logger = logger;
    }

    /** path under the service root. */
    public String buildUrl(String path)
    {
        return serviceRoot + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Sends the request with the connection's credentials (a token is acquired first when missing)
     * and reads the JSON body; a status outside 2xx is an error naming the status, the URI and the body.
     */
    public ApiResponse execute(HttpRequestBase request)
    {
        if (auth.isTokenMissing())
        {
            auth.acquireToken(session);
        }
        auth.applyAuth(session, request, RequestType.API);
        request.setHeader(StringUtils.ACCEPT_HEADER);
        try (CloseableHttpResponse response = client.execute(request))
        {
            auth.handleResponse(response, RequestType.API);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            byte[] body;
            try (InputStream in = entity == null ? InputStream.nullInputStream() : entity.getContent())
            {
                body = StringUtils.readFully(in, null);
            }
            if (status < 200 || status > 299)
            {
                throw ApiException.withArgs(BaseErrorCodes.DEFAULT_ERROR, status, request.getURI(), new String(body, StringUtils.CHARSET));
            }
            return new ApiResponse(status, body.length == 0 ? StringUtils.MAPPER.nullNode() : StringUtils.MAPPER.readTree(body));
        }
        catch (IOException e)
        {
            throw ApiException.wrap(e);
        }
    }

    public boolean isLoggable(Level level)
    {
        return logger.isLoggable(level);
    }

    public void log(Level level, String message)
    {
        logger.log(level, message);
    }
}
