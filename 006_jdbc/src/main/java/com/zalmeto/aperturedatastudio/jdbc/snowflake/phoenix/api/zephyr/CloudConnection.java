/*
 * Acts as a session that hands query paging, HTTP hooks and row writes to a CloudRequest stored in
 * remoteSession and to that request's RequestHandler delegate. Reads start in executeReader, which
 * wraps the query in a PageRequest and lets the delegate build the cursor; ResponseProcessor
 * objects made in createQueryResponse or createParseResponse then parse each page. Writes go
 * through changeRows, which passes each row of a batch to the remote session's afterExecute,
 * onRetry or onError method according to the operation type, and records failures row by row on
 * the batch. The class also works out the page size and the comma-separated list of tables to hide
 * from dialect settings and connection options.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractCall;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.DefaultValueResolver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Page;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultCursorBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.RowWindow;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PageChunk;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowErrorInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.Constants;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class CloudConnection extends AbstractPhoenixSession {
    static final byte[] defaultKey = Constants.DEFAULT_KEY;
    /**
     * Read only by populateSchema: while it is null, each call asks the CloudRequest to load the
     * tables.
     */
    private Map<String, Table> schemaCache;

    public CloudConnection(AbstractDriver factory, AdapterContext context, ConnectionOptions options, ConnectionOptions template, MetaDatabase database) {
        super(factory, context, options, template, database);
    }

    /**
     * The cast requires remoteSession to hold a CloudRequest; any other AbstractCall fails here
     * with a ClassCastException.
     */
    public CloudRequest getCloudRequest() {
        return (CloudRequest)this.remoteSession;
    }

    public ZephyrErrors getErrorHandler() {
        return (ZephyrErrors)super.getError();
    }

    @Override
    public PhoenixErrorFactory createError() {
        // Returning ZephyrErrors here is what lets getErrorHandler and getError cast the base
        // error factory without failing.
        return new ZephyrErrors(this.connectionSource.getDriver(), this.getLogBuilder());
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public RowCursor executeReader(QueryBlock query, long layout, boolean browsable) {
        // Reading needs an established remote session, so a query issued without one fails at once
        // with error 9506.
        if (this.remoteSession == null) {
            throw this.error.createError(9506);
        } else {
            PageRequest request = new PageRequest(query, this, this.getErrorHandler());
            // The delegate builds the cursor around this PageRequest, and each fetched page comes
            // back through createQueryResponse or createParseResponse.
            return this.getDelegate().createResult(this, query, request);
        }
    }

    public ConditionalPathSelector createPathSelector() {
        return new ConditionalPathSelector();
    }

    public Request createQueryResponse(ResultCursorBase work, Page page) {
        // The cursor passed in must be the PageRequest made by executeReader, because the cast
        // would fail for any other kind.
        return new ResponseProcessor(this.getDelegate(), (PageRequest)work, page);
    }

    @Override
    public boolean validateQuery(QueryBlock query) {
        return true;
    }

    @Override
    public String getNativeCommandText(QueryBlock query) {
        PageRequest request = new PageRequest(query, this, this.getErrorHandler());
        // Nothing is sent: the URL for the first page is built with a chunk sized by getFetchSize,
        // and its text serves as the native command.
        return request.buildUrl(null, new PageChunk(this, null, request, null, 0, this.getFetchSize(), 0, 0, true)).toString();
    }

    @Override
    public final void adjustHttpMethod(HttpRequestBase req, CommandType type) {
        // getDelegate is null when there is no remote session, so this hook and the one in
        // examineHttpResponse then do nothing.
        if (this.getDelegate() != null) {
            this.getDelegate().beforeHttpRequest(req, type);
        }

    }

    @Override
    public final void examineHttpResponse(CloseableHttpResponse response, CommandType type) {
        if (this.getDelegate() != null) {
            this.getDelegate().examineHttpResponse(response, type);
        }

    }

    @Override
    public PhoenixException reportHttpFailure(CommandType type, RestAction action, ResultResponse response, HttpRequestBase req, String url, boolean error) {
        // Without a delegate the base class builds the exception, so a caller always gets an
        // exception to throw.
        return this.getDelegate() != null ? this.getDelegate().buildHttpError(type, action, response, req, url, error) : super.reportHttpFailure(type, action, response, req, url, error);
    }

    @Override
    public void handleHttpException(String message, Exception error, long httpResponseCode) {
        // The delegate is told about the failure first, and the base handling then runs whether or
        // not a delegate exists.
        if (this.getDelegate() != null) {
            this.getDelegate().onError(message, error, httpResponseCode);
        }

        super.handleHttpException(message, error, httpResponseCode);
    }

    @Override
    public int changeRows(ResultBatch batch) {
        // Despite its name, this holds the number of rows in the batch and sets the loop bound.
        int countFailed = batch.rows.length;
        // Counts rows that finished without a PhoenixException; this count is the return value.
        int pos = 0;
        Table table = (Table)batch.metadata.getMetaObject();
        // One RowData is reused for the whole batch, and only its data array is replaced for each
        // row, so the table, columns and key index stay fixed.
        RowData work = new RowData(table, batch.columns, batch.columnIndexes[0], (Object[])null);

        for(int i = 0; i < countFailed; ++i) {
            try {
                work.data = batch.rows[i];
                // Operation type 2 goes to the session's afterExecute, type 1 to onRetry, and type
                // 3 to onError; any other value raises error 9073.
                if (batch.operationType == 2) {
                    this.dispatchDelete(work);
                } else if (batch.operationType == 1) {
                    if (this.dispatchUpdate(work)) {
                        this.afterWrite(work);
                    }
                } else {
                    if (batch.operationType != 3) {
                        throw this.error.createError(9073);
                    }

                    if (this.dispatchInsert(work)) {
                        this.afterWrite(work);
                    }
                }

                // Example: with five rows and a PhoenixException on row 2, pos ends at 4 and the
                // batch gets one RowErrorInfo for row index 2.
                ++pos;
            } catch (PhoenixException e) {
                // Record the failure for this row and continue with the rest of the batch
                RowErrorInfo err = new RowErrorInfo(batch.getBatchIndex(), i);
                // The exception's error code is stored through setColumn next to its message and
                // SQL state.
                err.setColumn(e.getCode());
                err.setMessage(e.getMessage());
                err.setSqlState(e.getState());
                batch.addError(err);
            }
        }

        return pos;
    }

    private void afterWrite(RowData work) {
    }

    private void dispatchDelete(RowData work) {
        this.remoteSession.afterExecute(this, work);
    }

    private boolean dispatchUpdate(RowData work) {
        WriteResult result = (WriteResult)this.remoteSession.onRetry(this, work);
        return result.updated;
    }

    private boolean dispatchInsert(RowData work) {
        WriteResult result = (WriteResult)this.remoteSession.onError(this, work);
        return result.updated;
    }

    @Override
    public String getVersion() {
        // The version text comes from the native metadata, which must be a ZephyrNativeMetaData
        // for the cast to work.
        return ((ZephyrNativeMetaData)this.getMetaMap().getNativeMetadata()).getDatabaseVersion();
    }

    public RequestHandler getDelegate() {
        // Returns null rather than failing when there is no remote session, and callers such as
        // the HTTP hooks check for that.
        return this.remoteSession == null ? null : ((CloudRequest)this.remoteSession).getDelegate();
    }

    public InputStream openStream(long numPages, String schema) {
        return null;
    }

    public VersionInfo getBuildStatus() {
        return ((CloudRequest)this.remoteSession).getBuildStatus(this);
    }

    public void populateSchema(NativeCatalog database) {
        // The tables are loaded into the given catalog through the CloudRequest only while
        // schemaCache is unset.
        if (this.schemaCache == null) {
            ((CloudRequest)this.remoteSession).populateSchema(this, database);
        }

    }

    @Override
    public Map<String, String> getDefaultQueryOptions() {
        // Starts from the base defaults so that dialect values only fill the gaps.
        Map<String, String> queryOptions = super.getDefaultQueryOptions();
        Map<String, String> defaultValues = ((ZephyrDialect)this.connectionSource).getDefaultValues();
        if (defaultValues != null) {
            Iterator<Entry<String, String>> iterator = defaultValues.entrySet().iterator();

            while(iterator.hasNext()) {
                Entry<String, String> e = iterator.next();
                queryOptions.computeIfAbsent(e.getKey() + "/*", (s) -> {
                    return e.getValue();
                });
            }
        }

        return queryOptions;
    }

    public int getFetchSize() {
        // Calls with enforce false, so a WSFetchSize that is negative or above the maximum comes
        // back as it is.
        return this.resolveFetchSize(false);
    }

    private int resolveFetchSize(boolean enforce) {
        // The dialect's paging size is the upper bound, and a value below 1 means the template's
        // default for WSFetchSize is used instead.
        int max = ((ZephyrDialect)this.connectionSource).getPagingSize();
        if (max < 1) {
            max = (Integer)this.getOptions().getTemplate().findByName("WSFetchSize").getDefaultValue();
        }

        int userSetting = this.getOptions().getInteger("WSFetchSize");
        if (enforce && (userSetting < 0 || userSetting > max)) {
            // Only reached when enforce is true; the error carries the valid range from 0 to max.
            throw this.error.createTypedError("WSFetchSize", 0, max);
        } else {
            // Zero means no user choice, so the maximum is used. Example: paging size 500 and
            // WSFetchSize 0 give 500, and WSFetchSize 200 gives 200.
            if (userSetting == 0) {
                userSetting = max;
            }

            return userSetting;
        }
    }

    private String resolveSubtractTables() {
        String subtract = this.options.getString("SubtractTables");
        // A blank or whitespace-only option counts as unset, so that populateSchema does not split
        // an empty string.
        if (subtract != null && subtract.trim().length() == 0) {
            subtract = null;
        }

        // Append the dialect's internal tables when the option is not set and they are not listed yet
        String internal = ((ZephyrDialect)this.connectionSource).getInternal();
        boolean showInternalTables = this.options.getBoolean("ShowInternalTables");
        // The dialect's internal tables are appended when ShowInternalTables is off and they are
        // not already an item in the list. Example: "a,b" plus "sys" gives "a,b,sys".
        if (!showInternalTables && internal != null) {
            if (subtract == null) {
                subtract = internal;
            } else if (StringUtils.indexOfItem(subtract, internal, ',') == -1) {
                subtract = subtract + ',' + internal;
            }
        }

        return subtract;
    }

    public String getSubtractTables() {
        return this.resolveSubtractTables();
    }

    @Override
    public long getTableRowCount(SqlContext context, DbTableMeta table) {
        // This method and the two push-down checks below call the delegate directly, so they need
        // a remote session to be present.
        return this.getDelegate().estimateRowCount(this, table);
    }

    @Override
    public boolean canPushFullWhereFilter(QueryBlock qb, QueryNode expression) {
        return this.getDelegate().canBatch(this, qb, expression);
    }

    @Override
    public boolean canPushAggregates(QueryBlock qb, QueryNode[] terms) {
        return this.getDelegate().canBatchAll(this, qb, terms);
    }

    public int getRowLimit(QueryBlock query) {
        RowWindow filter = query.getRowWindow();
        // A query with no row window gets Integer.MAX_VALUE, which means no limit.
        return filter == null ? Integer.MAX_VALUE : filter.getLimit();
    }

    @Override
    public Request createParseResponse(Page page, UriBuilder url) {
        // The page's cursor must be a PageRequest; the url argument plays no part in building the
        // processor.
        return new ResponseProcessor(this.getDelegate(), (PageRequest)page.getCursor(), page);
    }

    @Override
    public DefaultValueResolver getPathSelector() {
        // Each call returns a new selector instead of a shared one.
        return this.createPathSelector();
    }

    @Override
    public AbstractCall getRequest() {
        return this.getCloudRequest();
    }

    @Override
    public PhoenixErrorFactory getError() {
        return this.getErrorHandler();
    }
}
