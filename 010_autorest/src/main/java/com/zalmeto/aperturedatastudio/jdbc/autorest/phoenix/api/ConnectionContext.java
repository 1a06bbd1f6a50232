package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth.AuthContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ResponseContentType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorAction;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.HttpFailure;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.RestResponse;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.auth.AuthType;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * A connection's session with its REST service: options, authenticator and HTTP client.
 */
public abstract class ConnectionContext implements AuthContext
{
    private static final int MAX_RETRIES = 5;

    public final ErrorContext errorContext;
    protected final DriverContext father;
    private final ConnectionOptions options;
    private final ConnectionOptions configOptions;
    private final CloseableHttpClient client;
    private Authenticator authenticator;
    private String nativeCommandText;
    private MetaMap metaMap;

    private static final Authenticator NO_AUTHENTICATION = new Authenticator()
    {
        public String getName() { return "None"; }
        public AuthType getType() { return AuthType.None; }
        public void authenticate(AuthContext context) { }
        public void reauthenticate(AuthContext context) { }
        public boolean authenticationPending() { return false; }
        public void setHttpHeaders(AuthContext context, HttpRequestBase request, ErrorOperation operation) { }
        public void examineHttpResponse(HttpResponse response, ErrorOperation operation) { }
        public void close(AuthContext context) { }
        public String[] getOptionNames() { return new String[0]; }
    };

    protected ConnectionContext(DriverContext father, IoSettings ios, ConnectionOptions java, ConnectionOptions native2)
    {
        this.father = father;
        this.options = java;
        this.configOptions = native2;
        this.errorContext = new ErrorContext(getClass().getName());
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(ios == null ? 0 : ios.connectTimeout)
                .setSocketTimeout(ios == null ? 0 : ios.readTimeout).build();
        this.client = HttpClients.custom().setDefaultRequestConfig(rc).build();
    }

    @Override
    public ConnectionOptions getOptions()
    {
        return options;
    }

    public ConnectionOptions getConfigOptions()
    {
        return configOptions;
    }

    /**
     * The authenticator, or one of type None that needs no login when none is set.
     */
    public Authenticator getAuthenticationModel()
    {
        return authenticator != null ? authenticator : NO_AUTHENTICATION;
    }

    public void setAuthenticationModel(Authenticator authenticator)
    {
        this.authenticator = authenticator;
    }

    /**
     * The native command text of the given SQL, or with null the one of the statement being run.
     */
    public String getNativeCommandText(String sql)
    {
        return sql != null ? sql : nativeCommandText;
    }

    /**
     * Resolves a service path against the ServerName option, e.g. ServerName http://h:8080/api and
     * "/items" give http://h:8080/api/items; an absolute URI, or any path without ServerName, is
     * taken as is. The parameters are added to the query.
     */
    public URI getAugmentedServiceName(String serviceName, List<NameValuePair> params) throws URISyntaxException
    {
        String server = options.getString("ServerName");
        URI uri = new URI(serviceName);
        if (uri.getScheme() == null && server != null && !server.isEmpty())
        {
            String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
            uri = new URI(base + (serviceName.startsWith("/") ? "" : "/") + serviceName);
        }
        URIBuilder builder = new URIBuilder(uri);
        if (params != null)
        {
            builder.addParameters(params);
        }
        return builder.build();
    }

    /**
     * Sets the default User-Agent header.
     */
    public void applyUserAgent(HttpRequestBase request)
    {
        request.setHeader("User-Agent", father.getDriver() + " Driver");
    }

    /**
     * Sends a request and reads its response. Outside a login the authenticator logs in first if
     * it has not yet and sets its headers. The first rule under operation ordinal * 1000 + status
     * that matches the body decides: OK or
     * ZERO_ROWS returns the response, REAUTHENTICATE logs in again and resends once, RETRY_GOOGLE
     * resends after 1, 2, 4... seconds and up to a second more, RETRY_AFTER after the seconds of
     * the Retry-After header (1 without one), MAX_RETRIES times at most. With no rule
     * a 2xx status, or any status for a STREAM_BINARY format, returns the response; anything else
     * fails with 9905 whose cause is an HttpFailure.
     */
    public RestResponse doREST(HttpRequestBase request, ErrorOperation operation, Map<Integer, List<ActionRule>> actions, Enum<?> format, String where)
    {
        boolean reauthenticated = false;
        int retries = 0;
        while (true)
        {
            applyUserAgent(request);
            if (authenticator != null && operation != ErrorOperation.LOGIN)
            {
                if (authenticator.authenticationPending())
                {
                    authenticator.authenticate(this);
                }
                authenticator.setHttpHeaders(this, request, operation);
            }
            RestResponse rr;
            try (CloseableHttpResponse response = client.execute(request))
            {
                if (authenticator != null)
                {
                    authenticator.examineHttpResponse(response, operation);
                }
                rr = new RestResponse(response);
            }
            catch (IOException e)
            {
                throw DriverExceptions.wrap(e);
            }
            if (errorContext.isFineLoggable())
            {
                errorContext.startLogMessage(where).addLogPair("uri", request.getURI()).addLogPair("status", rr.getStatusCode()).log(Level.FINE, "doREST");
            }
            ErrorAction action = null;
            List<ActionRule> rules = actions == null ? null : actions.get(operation.ordinal() * 1000 + rr.getStatusCode());
            if (rules != null)
            {
                byte[] body;
                try (InputStream in = rr.getContent())
                {
                    body = CoreUtils.readBytes(in, null);
                }
                catch (IOException e)
                {
                    throw DriverExceptions.wrap(e);
                }
                for (ActionRule rule : rules)
                {
                    if (rule.matches(body))
                    {
                        action = rule.action;
                        break;
                    }
                }
            }
            if (action == ErrorAction.REAUTHENTICATE && authenticator != null && !reauthenticated)
            {
                reauthenticated = true;
                authenticator.reauthenticate(this);
                continue;
            }
            if ((action == ErrorAction.RETRY_GOOGLE || action == ErrorAction.RETRY_AFTER) && retries < MAX_RETRIES)
            {
                Header after = rr.getFirstHeader("Retry-After");
                long delay = action == ErrorAction.RETRY_GOOGLE ? (1000L << retries) + (long) (Math.random() * 1000)
                        : after != null && after.getValue().trim().matches("\\d+") ? Long.parseLong(after.getValue().trim()) * 1000 : 1000;
                retries++;
                try
                {
                    Thread.sleep(delay);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw DriverExceptions.wrap(e);
                }
                continue;
            }
            if (action == ErrorAction.OK || action == ErrorAction.ZERO_ROWS || format == ResponseContentType.STREAM_BINARY
                    || (action == null && rr.getStatusCode() / 100 == 2))
            {
                return rr;
            }
            HttpFailure failure = new HttpFailure(rr.getStatusLine(), rr.getStatusCode() + " " + rr.getReasonPhrase());
            throw DriverExceptions.create(errorContext, failure, 9905, new Object[] { where, request.getURI() });
        }
    }

    public void close() throws IOException
    {
        if (authenticator != null)
        {
            authenticator.close(this);
        }
        client.close();
    }

    public MetaMap getMetaMap()
    {
        return metaMap;
    }

    public void setMetaMap(MetaMap metaMap)
    {
        this.metaMap = metaMap;
    }

    /**
     * Whether the connection keeps its metadata in the cloud database, where local sample files
     * are refused.
     */
    public abstract boolean isCloudDbPersistenceEnabled();

    public ErrorContext getError()
    {
        return errorContext;
    }

    /**
     * Fails with 9906 when a login just made left authentication still pending.
     */
    public void doHealthCheck()
    {
        if (getAuthenticationModel().authenticationPending())
        {
            throw DriverExceptions.create(errorContext, null, 9906, new Object[] { getAuthenticationModel().getName() });
        }
    }

    /**
     * As getAugmentedServiceName, with the database's base URI (#hostname) taking the place of the
     * ServerName option when it is set.
     */
    public URIBuilder getAugmentedServiceNameBuilder(String serviceName, List<NameValuePair> params, MetadataFactory database) throws URISyntaxException
    {
        String base = database == null ? null : database.getBaseURI();
        URI uri = new URI(serviceName);
        if (uri.getScheme() == null && base != null && !base.isEmpty())
        {
            uri = new URI((base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + (serviceName.startsWith("/") ? "" : "/") + serviceName);
            URIBuilder builder = new URIBuilder(uri);
            if (params != null)
            {
                builder.addParameters(params);
            }
            return builder;
        }
        return new URIBuilder(getAugmentedServiceName(serviceName, params));
    }
}
