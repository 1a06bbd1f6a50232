package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthInfoBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthenticationModel;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataPage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataEntity;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.Session;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaMap;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestActionType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestLoaderSupport;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.ServiceAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Base of a driver session (one per connection): its driver, connection and configuration
 * options, its authentication, the metadata it loaded, and the HTTP client its requests use.
 */
public abstract class Request extends Session implements AuthInfoBuilder, RequestContext, ServiceAdapter
{
    protected final DriverFactory factory;
    public final LogBuilder logBuilder;
    private final ConnectionInfo connectionInfo;
    private final PropertySet options;
    private final PropertySet configOptions;
    private final DatabaseInfo databaseInfo;
    private CloseableHttpClient client;
    private SqlSession ownerSession;
    private MetaMap metaMap;
    private int typeSyntax;
    private AuthenticationModel authModel;
    private CallGovernor callGovernor;
    private DataPage dataPage;
    private RequestPool requestPool;
    private boolean useDataPage;

    /** A session of factory's driver for a connection with these options and configuration options. */
    public Request(DriverFactory factory, ConnectionInfo connectionInfo, PropertySet options, PropertySet configOptions,
            DatabaseInfo databaseInfo)
    {
        this.factory = factory;
        this.connectionInfo = connectionInfo;
        this.options = options;
        this.configOptions = configOptions;
        this.databaseInfo = databaseInfo;
        this.logBuilder = new LogBuilder(Logger.getLogger(getClass().getName()));
    }

    /** The SQL session this request runs for, or null. */
    public SqlSession getOwnerSession()
    {
        return ownerSession;
    }

    /** Makes ownerSession the SQL session this request runs for, and registers it there. */
    public void setOwnerSession(SqlSession ownerSession)
    {
        this.ownerSession = ownerSession;
        if (ownerSession != null)
            ownerSession.addSession(this);
    }

    @Override
    public DriverFactory getFactory()
    {
        return factory;
    }

    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    public DatabaseInfo getDatabaseInfo()
    {
        return databaseInfo;
    }

    /** The connection's options. */
    @Override
    public PropertySet getOptions()
    {
        return options;
    }

    /** The driver's configuration options of the connection. */
    public PropertySet getConfigOptions()
    {
        return configOptions;
    }

    /** The metadata the session loaded, or null before it loads one. */
    @Override
    public MetaMap getMetaMap()
    {
        return metaMap;
    }

    public void setMetaMap(MetaMap metaMap)
    {
        this.metaMap = metaMap;
    }

    /** The service's paging settings; a session without any has none. */
    @Override
    public com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.Paging getPaging()
    {
        return null;
    }

    /** The type syntax of the service (2 and 4 for the OData versions), 0 for the plain one. */
    public int getTypeSyntax()
    {
        return typeSyntax;
    }

    public void setTypeSyntax(int typeSyntax)
    {
        this.typeSyntax = typeSyntax;
    }

    /** The authentication the connection's options choose, made on first use. */
    public synchronized AuthenticationModel getAuthenticationModel()
    {
        if (authModel == null)
            authModel = AuthenticationModel.fromOptions(this);
        return authModel;
    }

    /** Adds the metadata the service describes itself; a driver that has such metadata overrides this. */
    public void loadDynamicNativeMetaData()
    {
    }

    /**
     * Checks the session can authenticate: after a login the scheme must hold a token; without one
     * the connection fails here rather than on its first request.
     */
    public void doHealthCheck()
    {
        AuthenticationModel auth = getAuthenticationModel();
        if (auth.isLoginRequired())
            throw ApiException.withArgs(BaseErrorCodes.DEFAULT_ERROR, "authentication failed", auth.getName());
    }

    /** True when the metadata is kept in a cloud database, so no local file may be read (CloudDbPersistence). */
    public boolean isCloudDbPersistenceEnabled()
    {
        return configOptions.getBoolean("CloudDbPersistence");
    }

    /** The context that owns the session's calls; a session owns its own. */
    public Request getOwnerContext()
    {
        return this;
    }

    /** The counter of the session's web service calls, made on first use with the WSCallLimit option. */
    public synchronized CallGovernor getCallGovernor()
    {
        if (callGovernor == null)
            callGovernor = new CallGovernor(options.getInt("WSCallLimit"));
        return callGovernor;
    }

    /** True once the session's web service calls reach the WSCallLimit. */
    public boolean checkWebServiceCallLimit()
    {
        return getCallGovernor().isLimitReached();
    }

    /** The factory of the session's errors, which logs them on the session's log. */
    public ErrorFactory getError()
    {
        return new ErrorFactory(logBuilder);
    }

    /** The session itself: a session is the adapter its requests run against. */
    @Override
    public Object getAdapter()
    {
        return this;
    }

    /** The resolver of the request paths of the session's result sets. */
    public abstract ParameterizedStatement getPathSelector();

    /**
     * The service URI of path: path itself when it is absolute, else path below the service root
     * (the ServerName option, else the loaded configuration's host or base URI), with query added.
     */
    public URIBuilder getAugmentedServiceNameBuilder(CharSequence path, List<NameValuePair> query, NativeDatabase database)
            throws URISyntaxException
    {
        String p = path.toString();
        URIBuilder builder;
        if (p.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*"))
            builder = new URIBuilder(p);
        else
        {
            String root = serviceRoot(database != null ? database : metaMap != null ? metaMap.getDatabase() : null);
            if (root == null)
                throw ApiException.withArgs(BaseErrorCodes.DEFAULT_ERROR, "no service root (ServerName) for", p);
            builder = new URIBuilder(StringUtils.trim(root, '/') + '/' + StringUtils.trim(p, '/'));
        }
        if (query != null)
            builder.addParameters(query);
        return builder;
    }

    private String serviceRoot(NativeDatabase database)
    {
        String root = options.getString("ServerName");
        if (root == null || root.isEmpty())
            root = database == null ? null : database.hostName != null ? database.hostName : database.getBaseURI();
        return root;
    }

    public URI getAugmentedServiceName(String path, List<NameValuePair> query) throws URISyntaxException
    {
        return getAugmentedServiceNameBuilder(path, query, null).build();
    }

    /** The executor that sends this session's scan requests, from its driver's pool. */
    public synchronized QueryExecutor getExecutor()
    {
        if (requestPool == null)
            requestPool = factory.createRequestPool();
        return (QueryExecutor) requestPool.acquire(this);
    }

    /** The rows kept for the change being prepared, or null. */
    public DataPage getDataPage()
    {
        return dataPage;
    }

    public void setDataPage(DataPage dataPage)
    {
        this.dataPage = dataPage;
    }

    /** True while the rows a query reads are to be kept in a data page (the read of an update). */
    public boolean getUseDataPage()
    {
        return useDataPage;
    }

    public void setUseDataPage(boolean useDataPage)
    {
        this.useDataPage = useDataPage;
    }

    /** The text the service is sent for the statement, for display; null when it has none. */
    public abstract String getNativeCommandText(QueryStatement statement);

    /** A cursor over the rows of the statement. */
    public abstract ResultCursor executeReader(QueryStatement statement, long timeout, boolean cacheResults);

    /** Writes the change; the number of rows changed. */
    public abstract int changeRows(ChangeSet changeSet);

    /** The number of rows of the table as the service counts them, or -1 when it cannot tell. */
    public abstract long getTableRowCount(SqlSession database, MetadataEntity entity);

    /** The handler that reads the responses of a request sent for context. */
    public abstract ResponseHandler createParseResponse(Pair context, HandlerConfig config);

    /** True when authentication waits for the first request rather than the connect. */
    public boolean deferAuthentication()
    {
        return false;
    }

    /** How column lengths are reported: 1 reports the display size, 0 (unset) the length. */
    public int getLengthMode()
    {
        return options.getInt("LengthMode");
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
     * (format JSON, or AUTO with a JSON content type), any other body gives a null document. The
     * authentication is applied, and the action for the status (the database's, else the driver's
     * default) repeats the request up to twice: after a new token (REAUTHENTICATE), after the
     * Retry-After seconds (RETRY_AFTER) or after the fixed delay (RETRY_FIXED). ZERO_ROWS gives a
     * response without a body, and a change counts one row less; a status without an action other
     * than 2xx, or one still repeated after two repeats, fails with the engine's HTTP error (9905).
     */
    public RestLoaderSupport doREST(HttpRequestBase request, RequestType type, ResponseHandler handler, ResponseFormat format, String purpose)
    {
        for (int attempt = 0; ; attempt++)
        {
            RestLoaderSupport res;
            getAuthenticationModel().applyAuth(this, request, type);
            try (CloseableHttpResponse response = getClient().execute(request))
            {
                getAuthenticationModel().handleResponse(response, type);
                HttpEntity entity = response.getEntity();
                byte[] body = entity == null ? new byte[0] : StringUtils.readFully(entity.getContent(), null);
                boolean json = format == ResponseFormat.JSON || format == ResponseFormat.AUTO && entity != null
                        && entity.getContentType() != null && entity.getContentType().getValue().contains("json");
                res = new RestLoaderSupport(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), format,
                        body, response.getAllHeaders(), json && body.length > 0 ? StringUtils.MAPPER.readTree(body) : null);
                NativeDatabase db = getMetaMap() == null ? null : getMetaMap().getDatabase();
                Map<Integer, List<RestAction>> actions = db != null && db.getRestActionMap() != null ? db.getRestActionMap()
                        : factory != null ? factory.getDefaultRESTActions() : Collections.<Integer, List<RestAction>>emptyMap();
                RestAction action = null;
                for (RestAction a : actions.getOrDefault(type.ordinal() * 1000 + res.getStatusCode(), Collections.emptyList()))
                    if (action == null && a.matches(new String(body, StandardCharsets.UTF_8)))
                        action = a;
                RestActionType todo = action != null ? action.getActionType() : res.getStatusCode() / 100 == 2 ? RestActionType.OK : null;
                if (todo == RestActionType.ZERO_ROWS)
                {
                    if (type != RequestType.SELECT && dataPage != null)
                        dataPage.zeroRows();
                    return new RestLoaderSupport(res.getStatusCode(), res.getReasonPhrase(), format, new byte[0], response.getAllHeaders(), null);
                }
                if (todo == null || todo != RestActionType.OK && (attempt >= 2 || todo == RestActionType.REAUTHENTICATE && type == RequestType.LOGIN))
                    throw ApiException.withArgs(ExceptionFactory.restHttpFailure, request.getMethod(), request.getURI(), res.getStatusCode(),
                            res.getReasonPhrase(), new String(body, StandardCharsets.UTF_8));
                if (todo == RestActionType.REAUTHENTICATE)
                    getAuthenticationModel().renewToken(this);
                else if (todo == RestActionType.RETRY_AFTER || todo == RestActionType.RETRY_FIXED)
                    Thread.sleep(1000L * Math.max(0, todo == RestActionType.RETRY_FIXED ? (db == null ? 0 : db.fixedDelay)
                            : response.getFirstHeader("Retry-After") == null ? 1 : Integer.parseInt(response.getFirstHeader("Retry-After").getValue().trim())));
                else
                    return res;
            }
            catch (IOException | NumberFormatException e)
            {
                throw ApiException.create(e, purpose);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw ApiException.create(e, purpose);
            }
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
