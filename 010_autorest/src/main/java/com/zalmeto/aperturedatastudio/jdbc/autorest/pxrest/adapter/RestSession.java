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

/**
 * Session of a REST driver: finds its .rest configuration and creates the readers of its queries.
 */
public abstract class RestSession extends ConnectionContext
{
    private final MetaSource source;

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

    public boolean isCloudDbPersistenceEnabled()
    {
        return source != null && source.isCloud();
    }
}
