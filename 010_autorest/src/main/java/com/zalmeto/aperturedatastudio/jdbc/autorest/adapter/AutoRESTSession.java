package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.DriverProperties;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.ResultReader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.ReaderOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestResultReader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.autorest.refiners.RestRefiner;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * AutoREST session, a REST session that uses the AutoREST configuration
 * and refinements.
 */
public class AutoRESTSession extends RestSession
{
    /**
     * Instantiates a new REST session with the driver factory, I/O settings
     * and connection options.
     *
     * @param father the driver factory for the session
     * @param ios    the I/O settings for the session
     * @param java   Java server-side only connection options.
     * @param native2 native server-side only connection options.
     * @param source connection source
     */
    public AutoRESTSession(DriverContext father, IoSettings ios, ConnectionOptions java, ConnectionOptions native2, MetaSource source)
    {
        super(father, ios, java, native2, source);
    }

    @Override
    protected ResultReader createReader(QueryContext query, ReaderOptions options)
    {
        return new RestResultReader(query, this, options);
    }

    /**
     * Obtain a URL the REST configuration file for an AutoREST data source.
     *
     * @return the URL for the REST configuration file, may be null
     */
    @Override
    public URL getRESTConfigUrl()
    {
        // The bundled AutoRESTConfig is used only when DriverProperties.isConfigEnabled() is true;
        // otherwise there is no config URL.
        if (DriverProperties.isConfigEnabled())
        {
            return new AutoRESTConfig().getConfigURL(this);
        }
        else
        {
            return null;
        }
    }

    /**
     * Obtain the location (URI) of the REST Config file that was specified
     * when the connection was specified. If no config location was specified
     * and cloud database persistence is enabled, USER.rest is used; otherwise
     * the return value will be {@code null}.
     *
     * @return The location (URI) of the REST config file, or {@code null} if
     * there wasn't a config file specified.
     * @see #getRESTConfigUrl()
     */
    @Override
    public URI getRESTConfigUri()
    {
        if (DriverProperties.isConfigEnabled())
        {
            // With config enabled the base class alone decides, so the USER.rest fallback below
            // does not apply.
            return super.getRESTConfigUri();
        }
        else
        {
            // "Config" must match the option name registered as AutoRESTConfigTemplate.CONFIG.
            URI uri = getConfigOptions().getUri("Config");

            if (uri == null && isCloudDbPersistenceEnabled())
            {
                try
                {
                    // "USER.rest" is a valid relative URI literal, so this constructor does not
                    // throw here.
                    uri = new URI("USER.rest");
                }
                catch (URISyntaxException e)
                {
                    // no-op
                }
            }

            return uri;
        }
    }

    @Override
    public void applyUserAgent(HttpRequestBase request)
    {
        // A refinement that names a driver sets the User-Agent outright, replacing any existing
        // value; with no refinement or a null name the base class sets it.
        RestRefiner refiner = Refinements.find(this, request);

        String query = null;

        if (refiner != null)
        {
            query = refiner.getDriverName();
        }

        if (query == null)
        {
            super.applyUserAgent(request);
        }
        else
        {
            request.setHeader("User-Agent", query);
        }
    }
}
