package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.ResultReader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.RestResponse;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ErrorOperation;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.ContentType;
import java.io.IOException;
import java.util.Map;
import java.util.List;

/**
 * Session of a REST driver: finds its .rest configuration and creates the readers of its queries.
 */
public abstract class RestSession extends ConnectionContext implements RestClient, RestConnectionContext
{
    private final MetaSource source;
    private AuthInfo authInfo;
    private AuthInfo reauthInfo;

    protected RestSession(DriverContext father, IoSettings ios, ConnectionOptions java, ConnectionOptions native2, MetaSource source)
    {
        super(father, ios, java, native2);
        this.source = source;
    }

    protected abstract ResultReader createReader(QueryContext query, ReaderOptions options);

    /**
     * The location of the REST configuration, from the Config option; null if none is set.
     */
    public URI getRESTConfigUri()
    {
        return getConfigOptions().getUri("Config");
    }

    /**
     * The configuration location as a URL; a URI without scheme is a file path.
     */
    public URL getRESTConfigUrl()
    {
        URI uri = getRESTConfigUri();
        try
        {
            return uri == null ? null : uri.getScheme() == null ? new File(uri.getPath()).toURI().toURL() : uri.toURL();
        }
        catch (MalformedURLException e)
        {
            throw DriverExceptions.wrap(e);
        }
    }

    @Override
    public void setAuthInfo(AuthInfo info)
    {
        this.authInfo = info;
    }

    @Override
    public void setReauthInfo(AuthInfo info)
    {
        this.reauthInfo = info;
    }

    public boolean isCloudDbPersistenceEnabled()
    {
        return source != null && source.isCloud();
    }

    /**
     * A file: URI is read from disk as a 200 response typed by its extension; any other request
     * goes through doREST.
     */
    @Override
    public RestResponse executeRequest(HttpRequestBase request,
            ErrorOperation operation,
            Map<Integer, List<ActionRule>> actions, Enum<?> format, String where)
    {
        if (!"file".equalsIgnoreCase(request.getURI().getScheme()))
        {
            return doREST(request, operation, actions, format, where);
        }
        File file = new File(request.getURI());
        String name = file.getName().toLowerCase();
        String mime = name.endsWith(".csv") ? "text/csv" : name.endsWith(".xml") ? "text/xml" : name.endsWith(".html") || name.endsWith(".htm") ? "text/html" : "application/json";
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new FileEntity(file, ContentType.create(mime, "UTF-8")));
        try
        {
            return new RestResponse(response);
        }
        catch (IOException e)
        {
            throw DriverExceptions.wrap(e);
        }
    }
}
