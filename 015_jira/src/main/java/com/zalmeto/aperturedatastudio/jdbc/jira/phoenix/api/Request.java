package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthInfoBuilder;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestLoaderSupport;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;
import java.net.URL;

/**
 * Base of a driver session (one per connection): it locates the driver's resources and the REST
 * configuration.
 */
public abstract class Request implements AuthInfoBuilder
{
    private CloseableHttpClient client;
    private final DriverFactory factory;
    private final PropertySet configOptions;
    private SqlSession ownerSession;

    public Request()
    {
        this(null, new PropertySet(java.util.Map.of()));
    }

    /** A session of factory's driver, with the connection's configuration options. */
    public Request(DriverFactory factory, PropertySet configOptions)
    {
        this.factory = factory;
        this.configOptions = configOptions;
    }

    /** The SQL session this request runs for, or null. */
    public SqlSession getOwnerSession()
    {
        return ownerSession;
    }

    public void setOwnerSession(SqlSession ownerSession)
    {
        this.ownerSession = ownerSession;
    }

    public DriverFactory getFactory()
    {
        return factory;
    }

    public PropertySet getConfigOptions()
    {
        return configOptions;
    }

    /** The session's HTTP client, created on first use. */
    public synchronized CloseableHttpClient getClient()
    {
        if (client == null)
        {
            client = HttpClients.createDefault();
        }
        return client;
    }

    /**
     * Sends request with the session's client and reads the whole response; a JSON body is parsed
     * (format JSON, or AUTO with a JSON content type), any other body gives a null document.
     */
    public RestLoaderSupport doREST(HttpRequestBase request, RequestType type, ResponseHandler handler, ResponseFormat format, String purpose)
    {
        try (CloseableHttpResponse response = getClient().execute(request))
        {
            HttpEntity entity = response.getEntity();
            byte[] body = entity == null ? new byte[0] : StringUtils.readFully(entity.getContent(), null);
            boolean json = format == ResponseFormat.JSON || format == ResponseFormat.AUTO && entity != null
                    && entity.getContentType() != null && entity.getContentType().getValue().contains("json");
            return new RestLoaderSupport(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), format,
                    json && body.length > 0 ? StringUtils.MAPPER.readTree(body) : null);
        }
        catch (IOException e)
        {
            throw ApiException.create(e, purpose);
        }
    }

    /**
     * A classpath resource: through the given class loader, else the loader of owner's class, else
     * this class's loader.
     */
    public static URL getResourceURL(Object owner, ClassLoader loader, String path)
    {
        if (loader == null)
        {
            loader = (owner == null ? Request.class : owner.getClass()).getClassLoader();
        }
        URL url = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
        if (url == null)
        {
            throw ApiException.withArgs(BaseErrorCodes.DEFAULT_ERROR, "resource not found", path);
        }
        return url;
    }

    /** A resource of this session's driver. */
    public URL getResourceURL(String path)
    {
        return getResourceURL(this, null, path);
    }

    /** The URL of the REST configuration (table definitions) the session loads. */
    public abstract URL getRESTConfigUrl();
}
