package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Logger;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365MetaData;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365OAuthCredentialValidator;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationScheme;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.OAuthCredentialsModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeDefaults;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyDefinitions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.MetadataInitializer;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataTypeMapper;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxODataRequestPool;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.UserDefinedAuthentication;

/**
 * The Dynamics 365 driver. URL: jdbc:dynamics365:&lt;service URL&gt; (or the ServiceURL property),
 * with ClientID, ClientSecret, TokenURI and AuthenticationMethod (OAuth2 or UserDefined).
 */
public class Dynamics365Driver implements Driver
{
    public static final String URL_PREFIX = "jdbc:dynamics365:";

    static
    {
        try
        {
            DriverManager.registerDriver(new Dynamics365Driver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The connect job as far as this module holds it: the settings are checked, the OAuth scope is
     * derived from the service host, and the authentication scheme is set up.
     */
    public ConnectionOptions prepare(String url, Properties info)
    {
        Properties given = new Properties();
        if (info != null)
            given.putAll(info);
        String serviceUrl = url.substring(URL_PREFIX.length());
        if (!serviceUrl.isEmpty() && given.getProperty("ServiceURL") == null)
            given.setProperty("ServiceURL", serviceUrl);
        Properties defaults = new Properties();
        try (InputStream in = Dynamics365Driver.class.getResourceAsStream("Dynamics365.properties"))
        {
            defaults.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Dynamics365.properties cannot be read", e);
        }
        ConnectionOptions options = new ConnectionOptions(defaults, given);
        Dynamics365OAuthCredentialValidator validator = Dynamics365OAuthCredentialValidator.INSTANCE;
        validator.validate(null, new PropertyDefinitions(defaults), options);
        validator.setOAuthEmbeddedCredentials(new OAuthCredentialsModel(options.getString("ClientID"),
            options.getString("ClientSecret"), options.getString("TokenURI")), options);
        if ("UserDefined".equalsIgnoreCase(options.getString("AuthenticationMethod")))
        {
            AuthenticationScheme scheme = new UserDefinedAuthentication("UserDefined");
            AuthenticationContext context = new AuthenticationContext(options);
            scheme.initialize(context);
            scheme.authenticate(context);
        }
        return options;
    }

    /**
     * Opens a session on the service: the request to it is made and authenticated, and the
     * service's metadata is loaded into the catalog, enriched for CRM or Finance and Operations.
     */
    public Dynamics365Session openSession(String url, Properties info)
    {
        ConnectionOptions options = prepare(url, info);
        ConnectionContext context = new ConnectionContext(new ODataTypeMapper(TypeDefaults.defaults()), new PxODataRequestPool());
        String serviceUrl = options.getString("ServiceURL");
        Dynamics365MetaData catalog = new Dynamics365MetaData(serviceUrl.replaceAll(".*/v([0-9.]+)/?$", "$1"));
        Dynamics365Session session = new Dynamics365Session(context, null, options, options, catalog);
        session.connect();
        session.open();
        new MetadataInitializer(Collections.singletonList(new Dynamics365MetaPackage(catalog)), Collections.emptySet()).initialize(session);
        return session;
    }

    /**
     * Runs the connect and metadata jobs; the SQL layer that would serve a Connection over the
     * session is not part of this module.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        try
        {
            Dynamics365Session session = openSession(url, info);
            session.close();
            session.disconnect();
        }
        catch (RuntimeException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
        throw new SQLFeatureNotSupportedException("Metadata loaded; this module has no SQL layer to serve a connection");
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        String[] names = {"ServiceURL", "AuthenticationMethod", "ClientID", "ClientSecret", "TokenURI"};
        DriverPropertyInfo[] infos = new DriverPropertyInfo[names.length];
        for (int i = 0; i < names.length; i++)
            infos[i] = new DriverPropertyInfo(names[i], info == null ? null : info.getProperty(names[i]));
        return infos;
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger()
    {
        return Logger.getLogger(Dynamics365Driver.class.getPackage().getName());
    }

    /** Opens a session on the service URL in args[0] (or -Ddynamics365.url) and prints its tables and fields. */
    public static void main(String[] args) throws SQLException
    {
        String serviceUrl = args.length > 0 ? args[0] : System.getProperty("dynamics365.url");
        if (serviceUrl == null)
        {
            System.err.println("usage: Dynamics365Driver <service URL> (or -Ddynamics365.url=...)");
            return;
        }
        Dynamics365Driver driver = (Dynamics365Driver) DriverManager.getDriver(URL_PREFIX + serviceUrl);
        Dynamics365Session session = driver.openSession(URL_PREFIX + serviceUrl, System.getProperties());
        System.out.println("Service: " + session.getDynamics365Service());
        for (Metadata table : session.getCatalog().getTables())
        {
            StringBuilder line = new StringBuilder(table.getName()).append(':');
            for (int i = 0; i < table.getFieldCount(); i++)
                line.append(' ').append(table.getField(i).getName());
            System.out.println(line);
        }
        session.close();
        session.disconnect();
    }
}
