package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365MetaData;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365OAuthCredentialValidator;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365SessionTemplate;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.AuthenticationScheme;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.auth.OAuthCredentialsModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeDefaults;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyDefinitions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.MetadataInitializer;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataTypeMapper;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxODataRequestPool;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.UserDefinedAuthentication;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine.ODataDriverApi;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceDriver;

/**
 * The Dynamics 365 driver. URL: jdbc:zalmeto:dynamics365:&lt;service URL&gt;[;name=value]... (or the
 * ServiceURL property), with ClientID, ClientSecret, TokenURI and AuthenticationMethod (OAuth2,
 * Basic with User and Password, UserDefined or None). Its SQL runs in the SQL engine (part 009's
 * phoenix engine) over the session of the service (pxodata.engine).
 */
public class Dynamics365Driver extends ServiceDriver
{
    public static final String URL_PREFIX = "jdbc:zalmeto:dynamics365:";

    static
    {
        registerDriver("Dynamics365", new Dynamics365Driver(), new ODataDriverApi("Dynamics365"),
            Dynamics365SessionTemplate.sessionTemplate, Dynamics365SessionTemplate.configTemplate, null, null);
    }

    /**
     * The connect job as far as this module holds it: the settings are checked, the OAuth scope is
     * derived from the service host, and the authentication scheme is set up.
     */
    public static ConnectionOptions prepare(Properties given)
    {
        Properties defaults = new Properties();
        try (InputStream in = Dynamics365Driver.class.getResourceAsStream("dynamics365.properties"))
        {
            defaults.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("dynamics365.properties cannot be read", e);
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
    public static Dynamics365Session openSession(Properties info)
    {
        ConnectionOptions options = prepare(info);
        ConnectionContext context = new ConnectionContext(new ODataTypeMapper(TypeDefaults.defaults()), new PxODataRequestPool());
        String serviceUrl = options.getString("ServiceURL");
        Dynamics365MetaData catalog = new Dynamics365MetaData(serviceUrl.replaceAll(".*/v([0-9.]+)/?$", "$1"));
        Dynamics365Session session = new Dynamics365Session(context, null, options, options, catalog);
        session.connect();
        session.open();
        new MetadataInitializer(Collections.singletonList(new Dynamics365MetaPackage(catalog)), Collections.emptySet()).initialize(session);
        return session;
    }

    @Override
    public String[] getSecretPropertyNames()
    {
        return new String[] {"ClientSecret", "Password"};
    }

    /**
     * Connects to the service URL in args[0] (or -Ddynamics365.url; the other connection properties
     * are taken from the system properties), prints the service kind and its tables with their
     * columns, then runs the SQL statements of args[1..] (or -Ddynamics365.sql, separated by ';')
     * and prints what they return.
     */
    public static void main(String[] args) throws SQLException
    {
        String serviceUrl = args.length > 0 ? args[0] : System.getProperty("dynamics365.url");
        if (serviceUrl == null)
        {
            System.err.println("usage: Dynamics365Driver <service URL> [SQL ...] (or -Ddynamics365.url=... -Ddynamics365.sql=...)");
            return;
        }
        String url = serviceUrl.startsWith("jdbc:") ? serviceUrl : URL_PREFIX + serviceUrl;
        java.util.List<String> statements = mainStatements(args, "dynamics365.sql");
        try (Connection connection = DriverManager.getConnection(url, System.getProperties()); Statement statement = connection.createStatement())
        {
            System.out.println("Service: " + connection.getMetaData().getDatabaseProductVersion());
            try (ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"}))
            {
                while (tables.next())
                {
                    StringBuilder line = new StringBuilder(tables.getString("TABLE_NAME")).append(':');
                    try (ResultSet columns = connection.getMetaData().getColumns(null, tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME"), null))
                    {
                        while (columns.next())
                            line.append(' ').append(columns.getString("COLUMN_NAME"));
                    }
                    System.out.println(line);
                }
            }
            runStatements(statement, statements);
        }
    }
}
