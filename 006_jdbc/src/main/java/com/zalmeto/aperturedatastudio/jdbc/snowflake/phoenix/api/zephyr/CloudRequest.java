/*
 * Carries out the HTTP side of a CloudConnection through a driver-specific RequestHandler that it
 * creates by reflection when it is built. The handler resolves the base URI on login and re-login,
 * loads tables, fetches pages and shapes write bodies, while this class chooses the HTTP method
 * and URL and calls the session's doREST. The loggedIn flag ties initialize and reauthenticate to
 * finish, so the handler's prepare step runs on logout only after a login. Page reads come through
 * beforeExecute; delete, update and insert of one row come through afterExecute, onError and
 * onRetry, and each one first checks the table's write permission.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractCall;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Page;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultMarker;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Tag;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RequestBody;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.AbstractValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

import java.util.ArrayList;
import java.util.logging.Level;

public class CloudRequest extends AbstractCall {
    private final ZephyrErrors errorHandler;
    private final ConnectionOptions config;
    private RequestHandler delegate;
    private int fetchSize;
    /**
     * Set by initialize and reauthenticate and cleared by finish, so a second finish without a new
     * login skips the handler's prepare step.
     */
    private boolean loggedIn = false;

    public CloudRequest(AbstractPhoenixSession connection) {
        super(connection);
        // Both are read before the delegate is built because the reflective constructor needs them
        // as arguments.
        this.errorHandler = (ZephyrErrors)connection.getError();
        this.config = connection.getConfigOptions();

        // The driver-specific request handler class is instantiated reflectively
        try {
            // The handler class is looked up for the driver and must offer a public constructor
            // taking (ZephyrDialect, ZephyrErrors, ConnectionOptions); any reflective failure is
            // wrapped with its cause as error 9936.
            this.delegate = (RequestHandler)MetaDatabase.findTaskClass(connection.getFactory().getDriver()).getConstructor(ZephyrDialect.class, ZephyrErrors.class, ConnectionOptions.class).newInstance(this.getSessionFactory(), this.errorHandler, this.config);
        } catch (Exception e) {
            throw PhoenixErrorFactory.createErrorWithCause(connection.logBuilder, e, 9936);
        }
    }

    public int getFetchSize() {
        return this.fetchSize;
    }

    public RequestHandler getDelegate() {
        return this.delegate;
    }

    public ZephyrDialect getSessionFactory() {
        return (ZephyrDialect) super.getFactory();
    }

    public ZephyrErrors getErrorHandler() {
        return this.errorHandler;
    }

    @Override
    public void initialize(AbstractPhoenixSession connection) {
        // The log entry is built only when CONFIG is enabled; the handler id is logged in
        // hexadecimal.
        if (this.logBuilder.isLoggable(Level.CONFIG)) {
            this.logBuilder.startLogMessage("authenticate");
            this.logBuilder.addLogPair("zi", Long.toHexString(this.delegate.getId()));
            this.logBuilder.log(Level.CONFIG, this.getClass().getName() + ".openRequest");
        }

        // Login resolves the base URI, while reauthenticate calls ensureBaseUri; both then mark
        // the request logged in.
        this.delegate.resolveBaseUri(connection);
        this.loggedIn = true;
    }

    public void reauthenticate(AbstractPhoenixSession connection) {
        if (this.logBuilder.isLoggable(Level.CONFIG)) {
            this.logBuilder.startLogMessage("reauthenticate");
            this.logBuilder.addLogPair("zi", Long.toHexString(this.delegate.getId()));
            this.logBuilder.log(Level.CONFIG, this.getClass().getName() + ".reopenRequest");
        }

        this.delegate.ensureBaseUri(connection);
        this.loggedIn = true;
    }

    @Override
    public void finish(AbstractPhoenixSession connection) {
        // The old state is kept before the flag is cleared, so the flag is false even if prepare
        // throws.
        boolean previousState = this.loggedIn;
        this.loggedIn = false;
        if (this.logBuilder.isLoggable(Level.CONFIG)) {
            this.logBuilder.startLogMessage("logout");
            this.logBuilder.addLogPair("zi", Long.toHexString(this.delegate.getId()));
            this.logBuilder.log(Level.CONFIG, this.getClass().getName() + ".closeRequest");
        }

        if (previousState) {
            this.delegate.prepare(connection);
        }

    }

    public void populateSchema(AbstractPhoenixSession connection, MetaPackage collection) {
        NativeCatalog catalog = (NativeCatalog)collection;
        if (this.logBuilder.isLoggable(Level.CONFIG)) {
            this.logBuilder.startLogMessage("getTables");
            this.logBuilder.addLogPair("zi", Long.toHexString(this.delegate.getId()));
            this.logBuilder.log(Level.CONFIG, this.getClass().getName() + ".populateSchema");
        }

        // Order matters: tables load first, then the dialect resolves pending views, and only then
        // are hidden tables removed, so views can also be removed.
        this.delegate.loadTables(connection, catalog);
        this.getSessionFactory().processPendingViews(this.delegate, catalog, this.getLogBuilder());
        String subtractTables = ((CloudConnection)connection).getSubtractTables();
        if (subtractTables != null) {
            // The list is split on bare commas with no trimming, so "a, b" looks for "a" and " b".
            String[] tables = subtractTables.split(",");
            int count = tables.length;

            for(int index = 0; index < count; ++index) {
                String tab = tables[index];
                // removeObjectMatching returning a non-null object means a table was removed, and
                // this is logged as succeeded.
                boolean succeeded = catalog.removeObjectMatching(tab, true) != null;
                if (this.logBuilder.isLoggable(Level.FINE)) {
                    this.logBuilder.startLogMessage("getTables");
                    this.logBuilder.addLogPair("zi", Long.toHexString(this.delegate.getId()));
                    this.logBuilder.addLogPair("subtracttable", tab);
                    this.logBuilder.addLogPair("operation", succeeded ? "succeeded" : "failed");
                    this.logBuilder.log(Level.CONFIG, this.getClass().getName() + ".populateSchema");
                }
            }
        }

    }

    public VersionInfo getBuildStatus(AbstractPhoenixSession connection) {
        if (this.logBuilder.isLoggable(Level.CONFIG)) {
            this.logBuilder.startLogMessage("version");
            this.logBuilder.addLogPair("zi", Long.toHexString(this.delegate.getId()));
            this.logBuilder.log(Level.CONFIG, this.getClass().getName() + ".getBuildStatus");
        }

        // The version information comes from the handler's cache, which the handler creates on
        // first use.
        return this.delegate.getOrCreateCache(connection);
    }

    @Override
    public Tag beforeExecute(AbstractPhoenixSession connection, ResultMarker work) {
        // The work must be a Page whose cursor is the PageRequest made by CloudConnection.
        Page page = (Page)work;
        PageRequest request = (PageRequest)page.getCursor();
        // If the query metadata has indexes, the handler runs the query itself and its rows fill
        // the page with no GET sent here.
        if (StringUtils.isNotEmpty(request.getQueryMeta().getIndexes())) {
            ArrayList written = this.delegate.executeQuery(connection, request, this.errorHandler, page);
            page.setRows(written);
            return emptyResult;
        } else if (page.offset() > 0 && request.getQueryMeta().getDepth() == 0) {
            page.setRows((ArrayList)null);
            return emptyResult;
        } else if (page.offset() > 0 && request.getQueryMeta().getPageNumberParam() != null && request.getNextPageToken() == null) {
            page.setRows((ArrayList)null);
            return emptyResult;
        } else {
            ResponseProcessor response = (ResponseProcessor)connection.createParseResponse(page, null);

            try {
                // The handler may cancel the request while checking table definitions, and a
                // cancelled request ends with null rows before any HTTP call.
                this.delegate.checkTableDefinitions(connection, response);
                if (response.isCancelled()) {
                    page.setRows((ArrayList)null);
                    return emptyResult;
                }

                connection.doREST(new HttpGet(response.getRequestUrl().toString()), CommandType.SELECT, response, "SELECT");
                // onFailure is called in both outcomes: with null after a good GET, or with the
                // exception, which is then thrown again.
                this.delegate.onFailure(connection, response, null);
            } catch (PhoenixException e) {
                this.delegate.onFailure(connection, response, e);
                throw e;
            }

            // A request cancelled during the GET keeps the rows it parsed but reports a row count
            // of 0.
            if (response.isCancelled()) {
                page.setPage(response.getRows(), 0, response.getIterations());
            } else {
                page.setPage(response.getRows(), response.getRowCount(), response.getIterations());
            }

            return emptyResult;
        }
    }

    @Override
    public Tag afterExecute(AbstractPhoenixSession connection, ResultMarker work) {
        Table table = (Table)((RowData)work).metadata;
        if (!table.isCanDelete()) {
            throw this.errorHandler.readOnlyError("The table " + table.getName() + " is marked read-only.");
        } else {
            Column[] columns = ((RowData)work).columns;
            // index is the position of the key column in both columns and row.
            int atRow = ((RowData)work).index;
            Object[] row = ((RowData)work).data;
            RequestBody req = this.delegate.insertBatch((CloudConnection)connection, table, columns, atRow, row);
            String url;
            if (req != null && req.getUrl() != null) {
                url = req.getUrl();
            } else {
                String override = table.getDeletePath();
                if (override == null) {
                    RouteTemplate[] templates = table.getIndexes();
                    override = templates[templates.length - 1].uri();
                }

                url = this.delegate.getBaseUri() + override;
                // indexOf(123) looks for a '{' still in the URL, and a URL that has one is refused
                // as read-only.
                if (url.indexOf(123) > -1) {
                    throw this.errorHandler.readOnlyError("The table " + table.getName() + " has no suitable delete path.");
                }

                ZephyrColumnDefinition key = (ZephyrColumnDefinition)columns[atRow].getDefinition();
                String column = key.getTypeHandler().toDisplayString(row[atRow], key, connection).toString();
                url = url + '/' + column;
            }

            // The owner session's SQL is passed as the label for this REST call.
            connection.doREST(new HttpDelete(url), CommandType.DELETE, null, connection.getOwnerContext().getOwnerSession().getSql());
            return emptyResult;
        }
    }

    @Override
    public Tag onError(AbstractPhoenixSession connection, ResultMarker work) {
        Table table = (Table)((RowData)work).metadata;
        if (!table.isCanUpdate()) {
            throw this.errorHandler.readOnlyError("The table " + table.getName() + " is marked read-only.");
        } else {
            Column[] columns = ((RowData)work).columns;
            int atRow = ((RowData)work).index;
            Object[] row = ((RowData)work).data;
            RequestBody req = this.delegate.updateRow((CloudConnection)connection, table, columns, atRow, row);
            WriteResult result = new WriteResult();
            result.updated = req.isUpdated();
            String url = req.getUrl();
            if (url == null) {
                String override = table.getUpdatePath();
                if (override == null) {
                    RouteTemplate[] templates = table.getIndexes();
                    override = templates[templates.length - 1].uri();
                }

                url = this.delegate.getBaseUri();
                url = url + override;
                if (url.indexOf(123) > -1) {
                    throw this.errorHandler.readOnlyError("The table " + table.getName() + " has no suitable update path.");
                }

                ZephyrColumnDefinition key = (ZephyrColumnDefinition)columns[atRow].getDefinition();
                String column = key.getTypeHandler().toDisplayString(row[atRow], key, connection).toString();
                url = url + '/' + column;
            }

            HttpEntityEnclosingRequestBase hrb;
            // The dialect setting decides between PATCH and PUT; the body is the handler's content
            // string in StringUtils.CHARSET.
            if (this.getSessionFactory().isPatchUpdate()) {
                hrb = new HttpPatch(url);
            } else {
                hrb = new HttpPut(url);
            }

            hrb.setEntity(new StringEntity(req.getContent(), StringUtils.CHARSET));
            connection.doREST(hrb, CommandType.UPDATE, null, connection.getOwnerContext().getOwnerSession().getSql());
            return result;
        }
    }

    @Override
    public Tag onRetry(AbstractPhoenixSession connection, ResultMarker work) {
        Table table = (Table)((RowData)work).metadata;
        if (!table.isCanInsert()) {
            throw this.errorHandler.readOnlyError("The table " + table.getName() + " is marked read-only.");
        } else {
            Column[] columns = ((RowData)work).columns;
            int atRow = ((RowData)work).index;
            Object[] row = ((RowData)work).data;
            RequestBody req = this.delegate.insertRow((CloudConnection)connection, (MetaObject)table, columns, atRow, row);
            WriteResult result = new WriteResult();
            result.updated = req.isUpdated();
            String url = req.getUrl();
            if (url == null) {
                String override = table.getInsertPath();
                if (override == null) {
                    RouteTemplate[] templates = table.getIndexes();
                    override = templates[templates.length - 1].uri();
                }

                url = this.delegate.getBaseUri();
                url = url + override;
                if (url.indexOf(123) > -1) {
                    throw this.errorHandler.readOnlyError("The table " + table.getName() + " has no suitable insert path.");
                }
            }

            HttpEntityEnclosingRequestBase hrb;
            // The dialect setting decides between PUT and POST.
            if (this.getSessionFactory().isPutInsert()) {
                hrb = new HttpPut(url);
            } else {
                hrb = new HttpPost(url);
            }

            HttpEntity entity = req.getEntity();
            if (entity == null) {
                hrb.setEntity(new StringEntity(req.getContent(), StringUtils.CHARSET));
            } else {
                hrb.setEntity(entity);
            }

            ResultResponse response = connection.doREST(hrb, CommandType.INSERT, null, connection.getOwnerContext().getOwnerSession().getSql());
            ZephyrColumnDefinition key = (ZephyrColumnDefinition)columns[atRow].getDefinition();
            AbstractValueConverter typeHandler = key.getTypeHandler();
            Object keyValue = req.getKeyValue();
            // If the handler supplied no key, the response body must contain a field named like
            // the key column, which the column's converter turns into the key value.
            if (keyValue == null) {
                // Fall back to the key returned in the response body
                keyValue = typeHandler.getObject((Object)response.getParsedBody().get(key.getName()).asText(), (Object)key, (Object)connection);
            }

            // The key is written back into the caller's row array, so the batch row carries the
            // stored key after the insert.
            row[atRow] = keyValue;
            return result;
        }
    }

    @Override
    public AbstractDriver getFactory() {
        return this.getSessionFactory();
    }

    /**
     * One shared marker with no state, returned by each path that has no WriteResult to report.
     */
    private static final Tag emptyResult = new Tag() {
    };
}
