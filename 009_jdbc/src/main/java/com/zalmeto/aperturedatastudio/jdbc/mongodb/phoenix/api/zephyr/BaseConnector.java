package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RandomSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RestRequest;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Base class of all Zephyr connector plugins. The base methods do nothing or return
 * defaults; connectors override the callbacks they need.
 */

public abstract class BaseConnector
{
    // Instance fields
    protected final ZephyrErrors errors;
    protected final ZephyrDriver profile;
    protected final ConnectionOptions properties;

    /**
     * Starts at a random value, so instance IDs from separate loads of the class are unlikely to
     * coincide.
     */
    private static long idCounter = RandomSource.nextLong();
    private final long instanceId;
    protected ProductVersion metadata = null;

    public BaseConnector (ZephyrDriver profile, ZephyrErrors errors, ConnectionOptions properties)
    {
        this.errors = errors;
        this.profile = profile;
        this.properties = properties;

        // The increment happens while holding the class monitor.
        synchronized (BaseConnector.class)
        {
            this.instanceId = ++idCounter;
        }

        // May be null here. resolveBaseUri then asks the session for it during initialize.
        baseUri = profile.getBaseUri();
    }

    /**
     * Obtain the driver profile associated with this connector.
     *
     * @return driver profile
     */
    public ZephyrDriver getProfile()
    {
        return profile;
    }

    /**
     *  The instance ID of this connector
     *
     * @return id of this connector instance
     */
    public long getInstanceId()
    {
        return instanceId;
    }

    protected String baseUri = null;
    private boolean baseUriResolved = false;

    public void resolveBaseUri(RestSession session)
        throws PhoenixException
    {
        // Resolution is tried at most once. After a URISyntaxException, baseUri stays null and
        // getBaseUri returns null from then on.
        if (baseUri != null || baseUriResolved)
            return;
        baseUriResolved = true;

        try
        {
            baseUri = session.getAugmentedServiceName("", null).toASCIIString();
        }
        catch (URISyntaxException e)
        {
            // Do nothing -- baseUri can't be set
        }
    }

    /**
     * Initialize the connector. The base method resolves the base URI from the session
     * if the profile did not supply one.
     *
     * @param c session of the connection
     */
    public void initialize(RestSession c)
        throws PhoenixException
    {
        resolveBaseUri(c);
    }

    /**
     * Invoked when a connection is made. The base method does nothing.
     *
     * @param c session of the connection
     */
    public void onConnect(RestSession c)
        throws PhoenixException
    {
    }

    /**
     * Request metadata for the connector. The metadata is created on first use.
     *
     * @param c connection for which the metadata is requested
     * @return  metadata for the connector
     */
    public ProductVersion getMetadata(RestSession c)
        throws PhoenixException
    {
        // Metadata is created once per connector, under the connector's lock.
        synchronized (this) {
            if(metadata == null) {
                metadata = new ProductVersion(profile);
            }
        }
        return metadata;
    }

    /**
     * Fail when the profile of the driver contains no table definitions.
     *
     * @param c connection for which metadata is being requested
     * @param importer contains the result of importing all available model definitions from profile
     */
    public void checkTableDefinitions(RestSession c, MetaObjectRegistry importer)
        throws PhoenixException
    {
        // Thrown as an unchecked RuntimeException rather than a PhoenixException.
        if (importer.getObjectCount() == 0)
            throw new RuntimeException("Missing table definitions in profile for driver " +
                profile.getDriver());
    }

    /**
     * Allow connector to adjust HTTP request parameters immediately prior to execution.
     *
     * @param request request being prepared for execution
     * @param type    request type
     */
    public void prepareRequest(HttpRequestBase request, RequestType type)
        throws PhoenixException
    {
    }

    /**
     * Allow a connector to inspect an HTTP response. The base method does nothing.
     *
     * @param response received response
     * @param type     request type
     */
    public void examineHttpResponse(CloseableHttpResponse response, RequestType type)
    {
    }

    /**
     * Invoked when results are fetched. The base method does nothing.
     *
     * @param builder uri request builder, if available
     * @param cursor cursor associated with the response
     * @param result results being fetched
     */
    public void onResultFetch(UriBuilder builder, RowCursor cursor, SearchQuery result)
        throws PhoenixException
    {
    }

    /**
     * Obtain the base URI of the service.
     *
     * @return base URI, or null if it could not be determined
     */
    public String getBaseUri()
    {
        return baseUri;
    }

    /**
     * Obtain the number of rows in a table, to the extent that it is known. The base method
     * returns -1 for "unknown".
     *
     * @param c connection
     * @param queryMetadata table being evaluated
     * @return count of rows
     */
    public long getRowCount(RestSession c, TableMeta queryMetadata) {
        return -1;
    }

    /**
     * Tell whether the connector can execute the query itself. The base method returns false.
     *
     * @param c       current connection
     * @param table   table being queried
     * @param filters filter term set
     */
    public boolean supportsQuery(RestSession c, NestedSelect table, QueryNode filters)
    {
        return false;
    }

    /**
     * Tell whether the connector can execute a query with the given conditions itself.
     * The base method returns false.
     *
     * @param c      current connection
     * @param tables tables being queried
     * @param expressions conditions for the query being executed.
     */
    public boolean supportsQueries(
       RestSession              c,
       NestedSelect         tables,
        QueryNode[]                         expressions)
    {
        return false;
    }

    /**
     * Notify the connector that an error occurred. The base method does nothing.
     *
     * @param context     String that identifies the type of operation being performed
     * @param exception   exception that was or is about to be thrown to the user
     * @param startOfOp   start of the operation
     */
    public void onError(String context, Exception exception, long startOfOp)
        throws PhoenixException
    {
    }

    /**
     * Select rows locally for a table. The base method fails because the table is unknown.
     *
     * @param c            connection for this query
     * @param tableResult  results of the query
     * @param errors       error handler
     * @param cursor       cursor if there is one, null otherwise
     * @return an ArrayList<String[]> containing the selected rows
     */
    public ArrayList<String[]> selectRows(
        RestSession c, SearchQuery tableResult,
        ZephyrErrors errors, RowCursor cursor) throws PhoenixException
    {
        // The base connector knows no table, so every local selection fails unless a subclass
        // overrides this.
        throw errors.noSuchTable(tableResult.getQueryMeta().getName());
    }

    /**
     * Perform any operations needed prior to execution of a commit. The base method does
     * nothing.
     *
     * @param c connection that is about to commit
     * @param container connection's container
     */
    public void beforeCommit(RestSession c, RestResponseHandler container)
        throws PhoenixException
    {

    }

    /**
     * This method is invoked whenever a rollback occurs. The base method does nothing.
     *
     * @param c connection for this call
     * @param container connection's container
     * @param cause exception that triggered the rollback
     */
    public void onRollback(RestSession   c,
        RestResponseHandler container, Throwable cause)
        throws PhoenixException
    {
    }

    /**
     * Create a result set for the given connection and results.
     *
     * @param connection parent connection
     * @param requestTable  table mapping for request
     * @param results results received for the request
     * @return a result set for the data
     */
    public PagedResultReader createResultSet(ZephyrConnection connection, NestedSelect requestTable, SearchQuery results) {
        return new ResultReader(connection, requestTable, results);
    }

    /**
     * @return properties of this connector
     */
    public final ConnectionOptions getProperties()
    {
        return properties;
    }

    public PhoenixException buildHttpError(RequestType type, RestAction method,
                                    ApiResponse response, HttpRequestBase request,
                                    String uri, boolean fetch)
    {
        String details = method.formatMessage(response);

        return errors.restHttpError(request, response, details);
    }

    /* Insert and update place the bulk of their common work in a common method
     * to avoid code duplication.
     */
    protected RestRequest buildInsert(
        ZephyrConnection         connection,
        MetaObject               table,
        ColumnMetadata2[]        columns,
        int                      selectColumns,
        Object[]                 values)
    {
        // Insert and update differ only in the request type passed to buildRequest.
        return buildRequest(
            connection,
            columns,
            selectColumns,
            values,
            RequestType.INSERT);
    }

    protected RestRequest buildUpdate(
        ZephyrConnection         connection,
        MetaObject               table,
        ColumnMetadata2[]        columns,
        int                      selectColumns,
        Object[]                 values)
    {
        return buildRequest(
            connection,
            columns,
            selectColumns,
            values,
            RequestType.UPDATE);
    }

    protected RestRequest buildProcedure(
        ZephyrConnection         connection,
        ZephyrNativeMetaObject table,
        ColumnMetadata2[]        columns,
        int                      selectColumns,
        Object[]                 values)
    {
        // Null means this connector builds no procedure request.
        return null;
    }

    protected RestRequest buildRequest(
        ZephyrConnection         connection,
        ColumnMetadata2[]        columns,
        int                      selectColumns,
        Object[]                 values,
        RequestType              requestType)
    {
        ObjectNode json = StringUtils.objectMapper.createObjectNode();
        RestRequest request = new RestRequest();

        // The body must be serialised after populateObjectNode has filled the node. Reordering
        // would send an empty object.
        request.setJson(
            ResultMapper.populateObjectNode(
                json, connection, columns, selectColumns, values, requestType));
        request.setContent(json.toString());

        return request;
    }

    protected RestRequest buildEntityRequest(
        ZephyrConnection         connection,
        ColumnMetadata2[]        columns,
        int                      selectColumns,
        Object[]                 values,
        RequestType              requestType)
    {
        RestRequest request = new RestRequest();

        // Multipart bodies are sent as an entity, so the request is marked as non-JSON.
        request.setJson(false);
        request.setEntity(ResultMapper.buildMultipartBody(
            connection, columns, selectColumns, values, requestType));

        return request;
    }
}
