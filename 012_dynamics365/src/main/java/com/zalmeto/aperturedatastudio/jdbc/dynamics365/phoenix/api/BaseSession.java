package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

import java.io.IOException;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.olingo.client.api.http.HttpClientFactory;
import org.apache.olingo.commons.api.http.HttpMethod;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.HttpOperation;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.RestResponse;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.RowSourceFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.parser.SortColumn;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;

/**
 * A connection's session with the service: its settings, its catalog, its request to the service,
 * its log and the counts of its web service calls. The SQL layer reads, counts and changes rows
 * through it.
 */
public abstract class BaseSession implements NativeSession
{
    protected final ConnectionContext context;
    protected final RowSourceFactory rowSourceFactory;
    protected final ConnectionOptions options;
    protected final PropertyBag configOptions;
    protected final MetaDatabase metaDatabase;
    public final LogBuilder logBuilder;
    /** The log, by the names the adapters use for it. */
    public final LogBuilder logger;
    public final LogBuilder errorContext;
    public final LogBuilder errorHandler;
    protected Request sessionRequest;
    private int webServiceCallCount;
    private int metadataCallCount;
    private int webServiceFetchCount;
    private int webServiceOrderByCount;

    /** The options must be ConnectionOptions, which hold the secrets too. */
    protected BaseSession(ConnectionContext context, RowSourceFactory rowSourceFactory, PropertyBag options,
                          PropertyBag configOptions, MetaDatabase metaDatabase)
    {
        this.context = context;
        this.rowSourceFactory = rowSourceFactory;
        this.options = (ConnectionOptions) options;
        this.configOptions = configOptions;
        this.metaDatabase = metaDatabase;
        this.logBuilder = new LogBuilder(Logger.getLogger(getClass().getName()));
        this.logger = logBuilder;
        this.errorContext = logBuilder;
        this.errorHandler = logBuilder;
    }

    public abstract void open();

    public abstract void close();

    /** Opens the session's request to the service, logging in unless deferred. */
    public void connect()
    {
        sessionRequest = context.getRequestPool().openRequest(this);
    }

    public void disconnect()
    {
        if (sessionRequest != null)
        {
            sessionRequest.disconnect(this);
            context.getRequestPool().closeRequest(this);
            sessionRequest = null;
        }
    }

    public boolean deferAuthentication()
    {
        return false;
    }

    public Request getRequest()
    {
        return sessionRequest;
    }

    public ConnectionOptions getOptions()
    {
        return options;
    }

    @Override
    public PropertyBag getConfigOptions()
    {
        return configOptions;
    }

    public ConnectionContext getFactory()
    {
        return context;
    }

    public LogBuilder getLogBuilder()
    {
        return logBuilder;
    }

    /** The ClientTimeZone setting, or the time zone of this machine. */
    public TimeZone getClientTimeZone()
    {
        String zone = options.getString("ClientTimeZone");
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }

    public abstract Cell executeReader(SelectQuery query, long maxRows, boolean isCached);

    public abstract String getNativeCommandText(SelectQuery query);

    public abstract long getTableRowCount(SqlTable table, TableMetadata tableMetadata);

    public abstract int changeRows(ChangeSet changeSet);

    public abstract boolean canPushOrderBy(SelectQuery query, SortColumn[] orderBy);

    public abstract boolean canPushFullWhereFilter(SelectQuery query, QueryExpression filter);

    public boolean supportsParamBatchUpdate()
    {
        return false;
    }

    public boolean supportsParamBatchDelete()
    {
        return false;
    }

    /**
     * Executes a web request through the request's HTTP client and context. The response is
     * returned whatever its status; a failure to reach the service is error 9905.
     */
    public RestResponse doREST(HttpRequestBase request, HttpOperation operation, Object body, ResponseFormat format,
                               String operationName, Request adapter)
    {
        if (logBuilder.isLoggable(Level.FINE))
        {
            logBuilder.startLogMessage("Web request:").addLogPair("operation", operationName)
                    .addLogPair("method", request.getMethod()).addLogPair("uri", request.getURI());
            logBuilder.log(Level.FINE, "BaseSession.doREST");
        }
        try
        {
            HttpMethod method;
            try
            {
                method = HttpMethod.valueOf(request.getMethod());
            }
            catch (IllegalArgumentException e)
            {
                method = HttpMethod.GET;
            }
            HttpResponse response = ((HttpClientFactory) adapter).create(method, request.getURI())
                    .execute(request, adapter.getHttpContext());
            adapter.incrementWebServiceCallCount(false);
            return new RestResponse(response);
        }
        catch (IOException e)
        {
            throw ErrorFactory.create(logBuilder, e, 9905, operationName);
        }
    }

    void countWebServiceCall(boolean metadata)
    {
        if (metadata)
            metadataCallCount++;
        else
            webServiceCallCount++;
    }

    public void addWebServiceFetchCount(int rows)
    {
        webServiceFetchCount += rows;
    }

    public void incrementWebServiceOrderByCount()
    {
        webServiceOrderByCount++;
    }

    public int getWebServiceFetchCount()
    {
        return webServiceFetchCount;
    }

    /** Logs which rows of a change set a chunk of the change covers. */
    public void logOperationChunk(Level level, ChangeSet changeSet, int offset, int count)
    {
        if (logBuilder.isLoggable(level))
        {
            logBuilder.startLogMessage("Change chunk:").addLogPair("operation", changeSet.operationType)
                    .addLogPair("table", changeSet.table.getName()).addLogPair("offset", offset).addLogPair("count", count);
            logBuilder.log(level, "BaseSession.logOperationChunk");
        }
    }
}
