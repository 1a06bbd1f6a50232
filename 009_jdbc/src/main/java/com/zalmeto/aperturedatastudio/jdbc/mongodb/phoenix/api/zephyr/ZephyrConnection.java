/*
 * Adapts a REST session to the connector engine held by its ZephyrRequest. Once a request exists,
 * query reading, native query text, HTTP preparation, response inspection, error building, row
 * counts and pushdown decisions all go to that engine. Writes arrive as a RowBatch. changeRows
 * walks its rows and records each row's failure in the batch instead of stopping. Fetch size and
 * the list of hidden tables are worked out from driver settings combined with connection options.
 * The methods that call getEngine() without a null check (getTableRowCount,
 * canPushFullWhereFilter, canPushAggregates) need a request to be attached first.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractQueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.SkipLimit;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PageChunk;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorDetail;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixRequest;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ByteBufferConstants;

import java.io.InputStream;
import java.util.Map;

public class ZephyrConnection extends RestSession
{
    @Override
    public ExceptionFactory createError()
    {
        // The error factory is built from the driver and the log builder; getZephyrError later
        // casts the inherited error object to ZephyrErrors, so that object must be of this type.
        return new ZephyrErrors(connectionSettings.getDriver(), getLogBuilder());
    }

    @Override
    public void close()
    {
    }

    @Override
    public void open()
    {
    }

    @Override
    public PhoenixRequest getRequest()
    {
        return getZephyrRequest();
    }

    public ZephyrRequest getZephyrRequest()
    {
        // The inherited request must be a ZephyrRequest, which is what ZephyrRequestFactory
        // creates.
        return (ZephyrRequest)request;
    }

    @Override
    public ExceptionFactory getError()
    {
        return getZephyrError();
    }

    public ZephyrErrors getZephyrError()
    {
        return (ZephyrErrors)super.getError();
    }

    @Override
    public boolean validateQuery(NestedSelect query)
    {
        return true;
    }

    @Override
    public RowCursor executeReader(NestedSelect query, long id, boolean persistent)
    {
        // Without a request there is no engine to build a cursor, so error 9506 is raised before
        // any query object is made.
        if (request == null)
        {
            throw error.newError(9506);
        }

        // The select is wrapped in a SearchQuery that shares this session's error factory; the
        // engine then builds the row cursor from it.
        SearchQuery resultSet = new SearchQuery(query, this, getZephyrError());

        return ((ZephyrRequest)request).getEngine().createResultSet(this, query, resultSet);
    }

    static final byte DEFAULT_BYTES[] = ByteBufferConstants.DEFAULT_BYTES;
    private Map<String, ZephyrNativeMetaObject> metaObjects;

    public ZephyrConnection(DriverApiBase db, ResultContext runtimeContext, ConnectionOptions dbOptions,
        ConnectionOptions actual, MetaDatabase catalog)
    {
        super(db, runtimeContext, dbOptions, actual, catalog);
    }

    /**
     * A new selector is made on each call; getPathSelector goes through here.
     */
    public IdPathSelector createPathSelector()
    {
        return new IdPathSelector();
    }

    public RestResponseHandler createResponse(ResultSetBase resultSet, QueryResult result)
    {
        // The result set passed in must be a SearchQuery, or the cast fails.
        return new ZephyrResponse(getEngine(), (SearchQuery)resultSet, result);
    }

    @Override
    public String getNativeCommandText(NestedSelect query)
    {
        // Builds the same SearchQuery form that executeReader uses, so the text shown matches what
        // would be sent.
        SearchQuery nativeQuery = new SearchQuery(query, this, getZephyrError());

        // A PageChunk built with the current fetch size lets buildQuery render the query text
        // without running it.
        PageChunk marker = new PageChunk(this, null, nativeQuery, null, 0, getFetchSize(), 0, 0, true);
        return nativeQuery.buildQuery(null, marker).toString();
    }

    @Override
    public final void adjustHttpMethod(HttpRequestBase request, RequestType method)
    {
        // With no request there is no engine, and the hook does nothing.
        if (getEngine() != null)
        {
            getEngine().prepareRequest(request, method);
        }
    }

    @Override
    public final void examineHttpResponse(CloseableHttpResponse response, RequestType method)
    {
        if (getEngine() != null)
        {
            getEngine().examineHttpResponse(response, method);
        }
    }

    @Override
    public PhoenixException reportHttpFailure(RequestType method, RestAction action, ApiResponse body, HttpRequestBase httpMethod, String operation, boolean both)
    {
        // Without an engine the base class builds the exception.
        if (getEngine() != null)
        {
            return getEngine().buildHttpError(method, action, body, httpMethod, operation, both);
        }
        else
        {
            return super.reportHttpFailure(method, action, body, httpMethod, operation, both);
        }
    }

    @Override
    public void handleHttpException(String method, Exception error, long number)
    {
        // The engine is told about the failure first; base handling then runs whether or not an
        // engine exists.
        if (getEngine() != null)
        {
            getEngine().onError(method, error, number);
        }

        super.handleHttpException(method, error, number);
    }

    @Override
    public int changeRows(RowBatch batch)
    {
        // Counts rows that finished without a PhoenixException, whatever their changed flag says.
        // For example, three rows where the second fails return 2 and leave one ErrorDetail for
        // row 1.
        int effects = 0;
        int count = batch.rows.length;
        ZephyrNativeMetaObject table = (ZephyrNativeMetaObject)batch.table.getMetaObject();

        // One TypedRow is reused for the whole batch; only its values change per row, and its key
        // column is the batch's first column index.
        TypedRow data = new TypedRow(table, batch.columns, batch.columnIndexes[0], null);

        for (int i = 0; i < count; ++i)
        {
            try
            {
                data.values = batch.rows[i];
                // Kind 2 deletes, kind 1 and kind 3 go to their write helpers, and any other kind
                // raises error 9073.
                if (batch.kind == 2)
                {
                    deleteRow(data);
                }
                else if (batch.kind == 1)
                {
                    if (updateRow(data))
                    {
                        onRowChanged(data);
                    }
                }
                else if (batch.kind == 3)
                {
                    if (insertRow(data))
                    {
                        onRowChanged(data);
                    }
                }
                else
                {
                    throw error.newError(9073);
                }
                effects++;
            }
            catch (PhoenixException e)
            {
                // The failure is recorded against the batch index and the row position, the
                // counter is not incremented and the loop carries on; exceptions of other types
                // are not caught here.
                ErrorDetail error = new ErrorDetail(batch.getBatchIndex(), i);
                error.setCode(e.getCode());
                error.setMessage(e.getMessage());
                error.setState(e.getDetail());
                batch.addEntry(error);
            }
        }
        return effects;
    }

    private void onRowChanged(TypedRow data)
    {
    }

    private void deleteRow(TypedRow data)
    {
        request.delete(this, data);
    }

    private boolean updateRow(TypedRow data)
    {
        ChangeResult result = (ChangeResult)request.insert(this, data);
        return result.changed;
    }

    private boolean insertRow(TypedRow data)
    {
        ChangeResult result = (ChangeResult)request.update(this, data);
        return result.changed;
    }

    @Override
    public String getVersion()
    {
        // The version comes from the native metadata adapter, which must be a
        // ZephyrDatabaseMetaData.
        ZephyrDatabaseMetaData meta = (ZephyrDatabaseMetaData)getMetaMap().getNativeAdapter();
        return meta.getDatabaseVersion();
    }

    public BaseConnector getEngine()
    {
        // Returns null when no request is attached, which is what the engine guards above rely on.
        return request == null ? null : ((ZephyrRequest)request).getEngine();
    }

    public InputStream readStream(long rowId, String columnName)
    {
        return null;
    }

    public ProductVersion getBuildStatus()
    {
        // Needs an attached request; there is no null check.
        return ((ZephyrRequest)request).getBuildStatus(this);
    }

    public void populateSchema(MetaObjectRegistry tables)
    {
        // The schema is asked for only while metaObjects is still null.
        if (metaObjects == null)
        {
            ((ZephyrRequest)request).populateSchema(this, tables);
        }
    }

    @Override
    public Map<String, String> getDefaultQueryOptions()
    {
        // The map from the base class is changed in place, so it must be mutable.
        Map<String, String> defaultValues = super.getDefaultQueryOptions();

        ZephyrDriver factory = (ZephyrDriver)connectionSettings;
        Map<String, String> defaultMap = factory.getDefaultValues();
        if (defaultMap != null)
        {
            for (Map.Entry<String, String> entry : defaultMap.entrySet())
            {
                defaultValues.computeIfAbsent(entry.getKey() + "/*", (k) -> {
                    return entry.getValue();
                });
            }
        }

        return defaultValues;
    }

    public int getFetchSize()
    {
        // Calls without validation, so an out-of-range WSFetchSize is not rejected here.
        return resolveFetchSize(false);
    }

    private int resolveFetchSize(boolean validate)
    {
        ZephyrDriver factory = (ZephyrDriver)connectionSettings;

        // The driver's maximum page size is the upper bound; a value below 1 means the bound falls
        // back to the WSFetchSize template default.
        int newFetchSize = factory.getMaximumPageSize();
        if (newFetchSize < 1)
        {
            var connectOptions = getOptions();
            var opt = connectOptions.getTemplate().getOption("WSFetchSize");
            newFetchSize = (Integer)opt.getValue();
        }

        // The configured WSFetchSize is checked against the range 0 to the upper bound only when
        // validate is true.
        int defaultFetchSize = getOptions().getInt("WSFetchSize");
        if (validate && (defaultFetchSize < 0 || defaultFetchSize > newFetchSize))
        {
            throw error.connectOptionOutOfRange("WSFetchSize", 0, newFetchSize);
        }
        // Zero means "use the upper bound". For example, a maximum of 100 with option 0 gives 100,
        // option 40 gives 40, and option 150 with validation raises an out-of-range error for the
        // range 0 to 100.
        if (defaultFetchSize == 0)
        {
            defaultFetchSize = newFetchSize;
        }
        return defaultFetchSize;
    }

    private String buildSubtractTables()
    {
        String subtractTables = options.getString("SubtractTables");

        if (subtractTables != null)
        {
            // A blank list counts as no list, so a whitespace-only option does not produce an
            // empty table name.
            if (subtractTables.trim().length() == 0)
            {
                subtractTables = null;
            }
        }

        ZephyrDriver factory = (ZephyrDriver)connectionSettings;
        String internalPath = factory.getInternalPath();
        boolean show = options.getBoolean("ShowInternalTables");

        // The driver's internal path is hidden unless ShowInternalTables is set, and it is
        // appended only when it is not already one of the comma-separated tokens. For example,
        // "A,B" with internal path "sys" becomes "A,B,sys", while "A,sys" stays as it is.
        if (!show && internalPath != null)
        {
            if (subtractTables == null)
            {
                subtractTables = internalPath;
            }
            else if (StringUtils.indexOfToken(subtractTables, internalPath, ',') == -1)
            {
                subtractTables += ',' + internalPath;
            }
        }

        return subtractTables;
    }

    public String getSubtractTables()
    {
        // The list is rebuilt from the options on every call; nothing is cached.
        return buildSubtractTables();
    }

    @Override
    public long getTableRowCount(SqlStatement st, TableMeta md)
    {
        // Row counts come from the engine rather than a SQL count, so a request must be attached.
        return getEngine().getRowCount(this, md);
    }

    public int getRowLimit(NestedSelect query)
    {
        // The query's user data is expected to hold a SkipLimit; without one the limit is
        // Integer.MAX_VALUE, which means no cap.
        SkipLimit skipLimit = (SkipLimit)query.getUserData();
        return skipLimit == null ? Integer.MAX_VALUE : skipLimit.getLimit();
    }

    @Override
    public RestResponseHandler createParseResponse(QueryResult result, UriBuilder builder)
    {
        // The result's source must be a SearchQuery; ZephyrRequest.select relies on getting a
        // ZephyrResponse back from here.
        return new ZephyrResponse(getEngine(), (SearchQuery)result.getSource(), result);
    }

    @Override
    public boolean canPushFullWhereFilter(NestedSelect query, QueryNode whereClause)
    {
        // Whether the whole WHERE clause can be pushed down is left to the engine.
        return getEngine().supportsQuery(this, query, whereClause);
    }

    @Override
    public AbstractQueryVisitor getPathSelector()
    {
        return createPathSelector();
    }

    @Override
    public boolean canPushAggregates(NestedSelect query, QueryNode[] parents)
    {
        // Aggregate pushdown is also left to the engine.
        return getEngine().supportsQueries(this, query, parents);
    }
}
