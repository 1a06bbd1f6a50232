/*
 * Per-session request object. It creates the connector engine chosen for the driver and turns
 * select, insert, update and delete calls into HTTP requests sent through the session. The
 * constructor builds the engine by reflection, and authenticate, reauthenticate and logout bracket
 * its use by setting and clearing loggedIn. populateSchema loads tables and views first and then
 * removes the tables on the subtract list. Writes receive a TypedRow whose index names the key
 * column. The engine may supply the full URL; otherwise the URL is the base URI plus the table's
 * operation path or the last of its paths. Select results go into the QueryResult passed in; the
 * returned value is a shared empty marker, except for update and insert, which return a
 * ChangeResult.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultMarker;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Shareable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RestRequest;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObjectStore;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixRequest;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.AbstractTypeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

public class ZephyrRequest extends PhoenixRequest
{
    private int pageCount;

    private final ZephyrErrors errorHandler;
    private BaseConnector engine;
    private final ConnectionOptions configOptions;
    /**
     * Set by authenticate and reauthenticate and cleared by logout; it decides whether logout
     * calls the engine's onConnect.
     */
    private boolean loggedIn = false;

    public int getPageCount()
    {
        return pageCount;
    }

    public BaseConnector getEngine()
    {
        return engine;
    }

    public ZephyrDriver getZephyrFactory()
    {
        return (ZephyrDriver)super.getFactory();
    }

    @Override
    public DriverApiBase getFactory()
    {
        return getZephyrFactory();
    }

    public ZephyrErrors getErrorHandler()
    {
        return errorHandler;
    }

    public ZephyrRequest(RestSession session)
    {
        super(session);
        // The error handler and options are taken from the session before the engine is built,
        // because the engine's constructor needs both.
        errorHandler = (ZephyrErrors)session.getError();
        configOptions = session.getConfigOptions();
        try
        {
            // The connector class is looked up from the driver and must have a public constructor
            // taking (ZephyrDriver, ZephyrErrors, ConnectionOptions).
            var engineClass = (Class<BaseConnector>)MetaDatabase.connectorFor((session.getFactory()).getDriver());
            var engineConstructor = engineClass.getConstructor(ZephyrDriver.class, ZephyrErrors.class, ConnectionOptions.class);
            var engine = engineConstructor.newInstance(getZephyrFactory(), errorHandler, configOptions);
            this.engine = engine;
        }
        catch (Exception e)
        {
            // Any failure in the lookup, the constructor search or the construction itself is
            // wrapped as error 9936.
            throw ExceptionFactory.newException(session.logBuilder, e, 9936);
        }
    }

    @Override
    public void authenticate(RestSession session)
    {
        if (logBuilder.isLoggable(Level.CONFIG))
        {
            logBuilder.startLogMessage("authenticate");
            logBuilder.addLogPair("zi", Long.toHexString(engine.getInstanceId()));

            logBuilder.log(Level.CONFIG, getClass().getName() + ".openRequest");
        }

        // The engine resolves its base URI here; the write methods below build their URLs on that
        // base.
        engine.resolveBaseUri(session);
        loggedIn = true;
    }

    public void reauthenticate(RestSession session)
    {
        if (logBuilder.isLoggable(Level.CONFIG))
        {
            logBuilder.startLogMessage("reauthenticate");
            logBuilder.addLogPair("zi", Long.toHexString(engine.getInstanceId()));
            logBuilder.log(Level.CONFIG, getClass().getName() + ".reopenRequest");
        }
        // Unlike authenticate, this runs the engine's initialize step.
        engine.initialize(session);
        loggedIn = true;
    }

    @Override
    public void logout(RestSession session)
    {
        // The flag is read and cleared before the engine is called, so a second logout does not
        // notify the engine again.
        boolean used = loggedIn;
        loggedIn = false;

        if (logBuilder.isLoggable(Level.CONFIG))
        {
            logBuilder.startLogMessage("logout");
            logBuilder.addLogPair("zi", Long.toHexString(engine.getInstanceId()));
            logBuilder.log(Level.CONFIG, getClass().getName() + ".closeRequest");
        }

        if (used)
        {
            engine.onConnect(session);
        }
    }

    public void populateSchema(RestSession session, MetaObjectStore tables)
    {
        MetaObjectRegistry root = (MetaObjectRegistry)tables;
        if (logBuilder.isLoggable(Level.CONFIG))
        {
            logBuilder.startLogMessage("getTables");
            logBuilder.addLogPair("zi", Long.toHexString(engine.getInstanceId()));

            logBuilder.log(Level.CONFIG, getClass().getName() + ".populateSchema");
        }

        // The order matters: engine tables first, then driver views, then the subtract list, so
        // that names added by either earlier step can still be removed.
        engine.checkTableDefinitions(session, root);
        getZephyrFactory().processViews(engine, root, getLogBuilder());
        String subtractTables = ((ZephyrConnection)session).getSubtractTables();
        if (subtractTables != null)
        {
            // Names are split on commas as they stand, with no trimming, and a name counts as
            // removed when removeMetaObject returns non-null.
            Arrays.stream(subtractTables.split(",")).forEach(name -> {
                boolean removed = root.removeMetaObject(name, true) != null;
                if (logBuilder.isLoggable(Level.FINE))
                {
                    logBuilder.startLogMessage("getTables");
                    logBuilder.addLogPair("zi", Long.toHexString(engine.getInstanceId()));
                    logBuilder.addLogPair("subtracttable", name);
                    logBuilder.addLogPair("operation", removed ? "succeeded" : "failed");

                    logBuilder.log(Level.CONFIG, getClass().getName() + ".populateSchema");
                }
            });
        }
    }

    public ProductVersion getBuildStatus(RestSession session)
    {
        if (logBuilder.isLoggable(Level.CONFIG))
        {
            logBuilder.startLogMessage("version");
            logBuilder.addLogPair("zi", Long.toHexString(engine.getInstanceId()));

            logBuilder.log(Level.CONFIG, getClass().getName() + ".getBuildStatus");
        }

        return engine.getMetadata(session);
    }

    @Override
    public Shareable select(RestSession session, ResultMarker marker)
    {
        QueryResult result = (QueryResult)marker;
        SearchQuery query = (SearchQuery)result.getSource();
        // With no request paths the engine produces the rows itself and no HTTP call is made.
        if (StringUtils.isEmpty(query.getQueryMeta().getPaths()))
        {
            ArrayList<String[]> rows = engine.selectRows(session, query, errorHandler, result);
            result.setRows(rows);
            return EMPTY_RESULT;
        }

        // When the query's maximum page size is 0, only the first call (position 0) fetches; any
        // later position gets null rows.
        if (result.getPosition() > 0 && query.getQueryMeta().getMaximumPageSize() == 0)
        {
            result.setRows((ArrayList<String[]>) null);
            return EMPTY_RESULT;
        }

        // The same single-fetch rule applies when a total-results parameter is set and the query
        // has no alias.
        if (result.getPosition() > 0 && query.getQueryMeta().getTotalResultsParam() != null
            && query.getAlias() == null)
        {
            result.setRows((ArrayList<String[]>) null);
            return EMPTY_RESULT;
        }

        // The session's createParseResponse gives a ZephyrResponse, which carries both the request
        // URI and the parsed rows.
        ZephyrResponse response = (ZephyrResponse) session.createParseResponse(result, null);
        try
        {
            // The engine prepares the response first; if it then reports nothing to fetch, no HTTP
            // request is sent.
            engine.beforeCommit(session, response);

            if (response.isEmpty())
            {
                result.setRows((ArrayList<String[]>) null);
                return EMPTY_RESULT;
            }

            String url = response.getRequestUri().toString();
            HttpGet get = new HttpGet(url);
            session.doREST(get, RequestType.SELECT, response, "SELECT");
            // The engine's onRollback runs in both cases, with null on success and with the
            // exception on failure, and the exception is then rethrown.
            engine.onRollback(session, response, null);
        }
        catch (PhoenixException ex)
        {
            engine.onRollback(session, response, ex);
            throw ex;
        }

        // An empty response stores its rows with 0 as the second argument; otherwise the response
        // status is passed.
        if (response.isEmpty())
        {
            result.setRowsAt(response.getRows(), 0, response.getRowCount());
        }
        else
        {
            result.setRowsAt(response.getRows(), response.getStatus(), response.getRowCount());
        }

        return EMPTY_RESULT;
    }

    /**
     * One shared stateless instance is returned by select and delete.
     */
    private static final Shareable EMPTY_RESULT = new Shareable() {};

    @Override
    public Shareable delete(RestSession session, ResultMarker marker)
    {
        TypedRow data = (TypedRow)marker;
        ZephyrNativeMetaObject resource = (ZephyrNativeMetaObject)data.table;
        // The permission check comes before any request is built, so a read-only table never
        // reaches the engine.
        if (!resource.canDelete())
        {
            throw errorHandler.readOnlyError("The table " + resource.getName() + " is marked read-only.");
        }

        ColumnMetadata2[] row = data.columns;
        int pos = data.index;
        Object[] values = data.values;
        RestRequest apiRequest = engine.buildProcedure((ZephyrConnection)session, resource, row, pos, values);

        String url;
        // A URL supplied by the engine is used as given, with no key appended.
        if (apiRequest != null && apiRequest.getUrl() != null)
        {
            url = apiRequest.getUrl();
        }
        else
        {
            // The table's delete path is preferred; otherwise the last of its paths is used.
            String relativeUri = resource.getDeletePath();
            if (relativeUri == null)
            {
                ParsedRequest[] paths = resource.getPaths();
                ParsedRequest path = paths[paths.length - 1];
                relativeUri = path.getUri();
            }
            url = engine.getBaseUri() + relativeUri;
            // a remaining '{' means the path template still has unresolved parameters
            if (url.indexOf('{') > -1)
            {
                throw errorHandler.readOnlyError("The table " + resource.getName()
                    + " has no suitable delete path.");
            }
            // The key value is turned into query form by its column's converter and appended as
            // the last path segment. For example, base B, path "/items" and key 42 give B +
            // "/items/42".
            ColumnMetadata2 metaColumn = row[pos];
            ZephyrColumn column = (ZephyrColumn)metaColumn.getColumn();
            AbstractTypeConverter zephyrDbType = column.getConverter();
            Object keyData = values[pos];
            String keyValue = zephyrDbType.convertToQuery(keyData, column, session).toString();
            StringBuilder urlString = new StringBuilder(url);
            urlString.append('/').append(keyValue);
            url = urlString.toString();
        }
        HttpDelete delete = new HttpDelete(url);
        // The owner session's operation name labels the HTTP call; no response handler is passed
        // and the reply is not read.
        var result = session.getOwnerContext();
        var ownerSession = result.getOwnerSession();
        String operation = ownerSession.getOperationName();
        session.doREST(delete, RequestType.DELETE, null, operation);

        return EMPTY_RESULT;
    }

    @Override
    public Shareable update(RestSession session, ResultMarker marker)
    {
        TypedRow data = (TypedRow)marker;
        ZephyrNativeMetaObject table = (ZephyrNativeMetaObject)data.table;
        if (!table.canUpdate())
        {
            throw errorHandler.readOnlyError("The table " + table.getName() + " is marked read-only.");
        }

        ColumnMetadata2[] row = data.columns;
        int pos = data.index;
        Object[] values = data.values;
        // The engine must return a request object: its changed flag and content are used without a
        // null check.
        RestRequest apiRequest = engine.buildUpdate((ZephyrConnection)session, table, row, pos, values);
        ChangeResult result = new ChangeResult();
        result.changed = apiRequest.isChanged();
        String resolved = apiRequest.getUrl();
        StringBuilder urlBuilder;
        String relativeUri;
        if (resolved == null)
        {
            // The URL is built as in delete: the update path or the last path, then the converted
            // key as the final segment.
            relativeUri = table.getUpdatePath();
            if (relativeUri == null)
            {
                ParsedRequest[] paths = table.getPaths();
                ParsedRequest path = paths[paths.length - 1];
                relativeUri = path.getUri();
            }
            resolved = engine.getBaseUri() + relativeUri;
            if (resolved.indexOf('{') > -1)
            {
                throw errorHandler.readOnlyError("The table " + table.getName()
                    + " has no suitable update path.");
            }
            ColumnMetadata2 metaColumn = row[pos];
            ZephyrColumn column = (ZephyrColumn)metaColumn.getColumn();
            AbstractTypeConverter zephyrDbType = column.getConverter();
            Object keyData = values[pos];
            String keyValue = zephyrDbType.convertToQuery(keyData, column, session).toString();
            urlBuilder = new StringBuilder(resolved);
            urlBuilder.append('/').append(keyValue);
            resolved = urlBuilder.toString();
        }
        // The driver setting decides between PATCH and PUT; both carry the engine's content
        // encoded with StringUtils.CHARSET.
        HttpEntityEnclosingRequestBase put = getZephyrFactory().isPatchUpdate() ? new HttpPatch(resolved) : new HttpPut(resolved);
        StringEntity body = new StringEntity(apiRequest.getContent(), StringUtils.CHARSET);
        put.setEntity(body);
        var context = session.getOwnerContext();
        var owner = context.getOwnerSession();
        String operation = owner.getOperationName();
        session.doREST(put, RequestType.UPDATE, null, operation);

        return result;
    }

    @Override
    public Shareable insert(RestSession session, ResultMarker marker)
    {
        TypedRow table = (TypedRow)marker;
        ZephyrNativeMetaObject resource = (ZephyrNativeMetaObject)table.table;
        if (!resource.canInsert())
        {
            throw errorHandler.readOnlyError("The table " + resource.getName() + " is marked read-only.");
        }

        ColumnMetadata2[] row = table.columns;
        int idColumn = table.index;
        Object[] values = table.values;
        RestRequest apiRequest = engine.buildInsert((ZephyrConnection)session, (MetaObject)resource, row, idColumn, values);
        ChangeResult result = new ChangeResult();
        result.changed = apiRequest.isChanged();
        String url = apiRequest.getUrl();
        // Unlike delete and update, no key is appended, so the insert goes to the collection path
        // itself.
        if (url == null)
        {
            String relativeUri = resource.getInsertPath();
            if (relativeUri == null)
            {
                ParsedRequest[] paths = resource.getPaths();
                ParsedRequest path = paths[paths.length - 1];
                relativeUri = path.getUri();
            }
            url = engine.getBaseUri() + relativeUri;
            if (url.indexOf('{') > -1)
            {
                throw errorHandler.readOnlyError("The table " + resource.getName()
                    + " has no suitable insert path.");
            }

        }
        // The driver setting decides between PUT and POST.
        HttpEntityEnclosingRequestBase postPut = getZephyrFactory().isPutInsert() ? new HttpPut(url)
            : new HttpPost(url);
        // A ready-made entity from the engine is preferred over its content string.
        HttpEntity reqEntity = apiRequest.getEntity();
        if (reqEntity == null)
        {
            StringEntity body = new StringEntity(apiRequest.getContent(), StringUtils.CHARSET);
            postPut.setEntity(body);
        }
        else
        {
            postPut.setEntity(reqEntity);
        }

        var oContext = session.getOwnerContext();
        var ownerSession = oContext.getOwnerSession();
        String operation = ownerSession.getOperationName();
        ApiResponse doREST = session.doREST(postPut, RequestType.INSERT, null, operation);
        ColumnMetadata2 metaColumn = row[idColumn];
        ZephyrColumn column = (ZephyrColumn)metaColumn.getColumn();
        AbstractTypeConverter zephyrDbType = column.getConverter();
        // If the engine did not supply the key, it is read from the JSON reply under the key
        // column's name and converted to its Java value.
        Object autoIncrement = apiRequest.getValue();
        if (autoIncrement == null)
        {
            var json = doREST.getJson();
            var idKey = json.get(column.getName());
            String id = idKey.asText();
            autoIncrement = zephyrDbType.toJava(id, column, session);
        }
        // The key is written into the row's own values array, so the caller's row array holds the
        // generated key after the call.
        values[idColumn] = autoIncrement;

        return result;
    }
}
