package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CacheSettings;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataChangeTracker;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractParameter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DatabaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Routine;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser.ExprNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.NativeStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.ClassLoaderWrapper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * This class defines services used by a {@link Session} to run against a
 * Phoenix. Subclasses implement the abstract routines; the other routines
 * have base implementations that do nothing, return a fixed answer, or throw
 * an error because the operation is not supported.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class AbstractPhoenixAdapter implements
        WebServiceCounters
{
    static String footprint = "$Revision$";

    // -1 until the system property "DDTEK.enableClassLoaderWorkaround" (default true)
    // has been read, then 1 if the class loader workaround is enabled and 0 if not.
    private static int classLoaderWorkaround = -1;

    // the wrapping class loader last installed as the thread's context class loader
    private static ClassLoaderWrapper workaroundClassLoader = null;

    // the adapter creator
    private final AdapterContext ownerContext;

    /** This is the metadata for this adapter. */
    protected final MetaDatabase catalog;

    /**
     * The metadata processed into a map with an object for each table or
     * procedure.
     */
    protected DatabaseMetadata metaMap;

    /** helper class for logging */
    public final AsyncLogger logBuilder;

    /**
     * Whether report parameters can be overridden in web service calls; an
     * adapter can turn this off.
     */
    protected boolean allowReportParameters = true;

    /** Error factory created by {@link #createError()}. */
    protected final PhoenixErrorFactory error;

    // Left null here; getOptions() and getConfigOptions() are abstract, so each subclass decides
    // where its options come from.
    protected ConnectionOptions options = null;

    protected final AbstractDriver connectionSource;

    // Subclasses supply the error factory and the metadata; ownerContext supplies the logger, the
    // call governor and the owner session, so it must not be null.
    protected AbstractPhoenixAdapter(final AbstractDriver connectionSource, final AdapterContext ownerContext, final MetaDatabase metaDB)
    {
        this.ownerContext = ownerContext;
        this.connectionSource = connectionSource;
        logBuilder = new AsyncLogger(ownerContext.getLogger());
        catalog = metaDB;
        // createError() runs while the subclass is still being constructed, before its own field
        // initializers and constructor body, so an override must not read subclass fields.
        error = createError();
    }

    // must be over-ridden to instantiate the server-appropriate Error Factory
    public abstract PhoenixErrorFactory createError();

    /**
     * This routine is called internally to check the web service session
     * call-count threshold. Adds a warning and returns true if the next call
     * would exceed the limit.
     */
    public boolean checkWebServiceCallLimit()
    {
        CallGovernor st = ownerContext.getCallGovernor();
        // At depth 1 no limit check is made and no warning is added.
        if (st.depth == 1)
        {
            return false;
        }
        // The test is on the call about to be made. With limit 10, a count of 9 passes (10 > 10 is
        // false) and a count of 10 is refused. The caller learns this from the return value and a
        // warning; nothing is thrown.
        if (st.count + 1 > st.limit)
        {
            addWarning(error.createErrorWithCode(9088));
            return true;
        }
        return false;
    }

    /**
     * Sets whether report parameters can be overridden in web service calls.
     */
    public void setAllowReportParameters(boolean allow)
    {
        this.allowReportParameters = allow;
    }

    /**
     * Returns whether report parameters can be overridden in web service calls.
     */
    public boolean getAllowReportParameters()
    {
        return allowReportParameters;
    }

    public void setMetaMap(DatabaseMetadata map)
    {
        metaMap = map;
    }

    public DatabaseMetadata getMetaMap()
    {
        return metaMap;
    }

    public CallGovernor getCallGovernor()
    {
        return ownerContext.getCallGovernor();
    }

    public Session getOwnerSession()
    {
        return ownerContext.getOwnerSession();
    }

    public AdapterContext getOwnerContext()
    {
        return ownerContext;
    }

    public void addWarning(PhoenixException ex)
    {
        ownerContext.addWarning(ex);
    }

    // ==========================================================================
    // Methods return Phoenix factories and implement core methods for
    // running a Phoenix.
    /**
     * Opens the api in order to begin using it.
     */
    public abstract void open()
            throws PhoenixException;

    /** Closes the active session. Opposite of open. */
    public abstract void close()
            throws PhoenixException;

    /**
     * Get the default Phoenix factory for this API set.
     */
    public abstract SessionFactory getFactory();

    /**
     * Returns the configured {@link ConnectionOptions}.
     */
    public abstract ConnectionOptions getOptions();

    /**
     * Get the options that have been used to configure this Api.
     */
    public abstract ConnectionOptions getConfigOptions();

    /**
     * Runs a query against this session and returns a cursor over the result.
     */
    public abstract RowCursor executeReader(QueryBlock query, long batch, boolean sync) throws PhoenixException;

    /**
     * Translates a query block and returns it as native query text.
     */
    public abstract String getNativeCommandText(QueryBlock query) throws PhoenixException;

    /**
     * Returns the row count for a Phoenix table from the server.
     *
     * @param st statement context
     * @param table Phoenix table for lookup
     * @return a count of the rows for the Phoenix table
     */
    public abstract long getTableRowCount(SqlContext st, DbTableMeta table);

    /**
     * Performs validation on the query block; the base implementation
     * accepts every query.
     */
    public boolean validateQuery(QueryBlock query) throws PhoenixException
    {
        return true;
    }

    /**
     * The base implementation returns false.
     */
    public boolean getAdditiveOnlyRefreshMap()
    {
        return false;
    }

    /** get datapage **/
    public DataChangeTracker getDataPage()  { return null; }

    /** set datapage **/
    public void setDataPage(DataChangeTracker paramDataPage) {}

    /**
     * Runs a report and returns its result.
     */
    public abstract ResultTable executeReport(Routine proc, AbstractParameter[] params, Object[] paramValues) throws PhoenixException;

    /**
     * Builds the list of reports that are available.
     */
    public abstract Routine[] buildReportList() throws PhoenixException;

    /***
     * Used to load Report Parameter Info for a specific Report
     * after Report object has been created
     *
     * @param rpt - Routine that its Parameter Info needs to be loaded
     * @throws PhoenixException
     */
    public abstract void loadReportParameterInfo(Routine rpt) throws PhoenixException;

    /**
     * Changes data in the Phoenix database.
     */
    public abstract int changeRows(ResultBatch resultBatch)
            throws PhoenixException;

    /**
     * Used to get the maximum bulk insert batch size to use.
     *
     * @param defaultIfNoLimit the value to use if there is no fixed limit
     * @return the maximum batch size
     */
    public abstract int getBulkMaxBatchSize(int defaultIfNoLimit);

    /**
     * Returns the {@link DataStreamOperation} object used to perform bulk
     * updates to the database.
     *
     * @param settings operation settings to configure the instance
     * @return mechanism to stream bulk updates to
     */
    public abstract DataStreamOperation createBulkJob(DataStreamOperation.OperationSettings settings) throws PhoenixException;

    /**
     * Create a table in the Phoenix.
     *
     * @param table table to create
     * @return map of requests to errors
     */
    public abstract HashMap<String, Integer> createTable(AbstractColumnSet table) throws PhoenixException;

    /**
     * Drop this table from its Phoenix.
     *
     * @param table table to drop
     * @param cascade to drop other tables
     * @return map of requests to errors
     */
    public abstract HashMap<String, Integer> dropTable(DbTableMeta table, boolean cascade) throws PhoenixException;

    /**
     * Add a column to this table.
     *
     * @param table table
     * @param column column
     * @param position position
     * @return map of requests to errors
     */
    public abstract HashMap<String, Integer> alterAddColumn(DbTableMeta table, NamedRequest column, int position) throws PhoenixException;

    /**
     * Drop this column from its table.
     *
     * @param column column to drop
     * @return map of requests to errors
     */
    public abstract HashMap<String, Integer> alterDropColumn(Column column) throws PhoenixException;

    /**
     * Add an FK for this table definition in this Phoenix
     *
     * @param table table to add
     * @param column column add an FK from
     * @param from the table and column to add
     * @return map of requests to errors
     */
    public abstract HashMap<String, Integer> alterAddForeignKey(DbTableMeta table, Column column, AbstractMetaObject from) throws PhoenixException;

    /**
     * Returns the current Phoenix server time.
     */
    public abstract long getServerTime() throws PhoenixException;

    /**
     * Get rows that have been deleted from a table.
     *
     * @param table table
     * @param query query condition
     * @param cachedTime starting time
     */
    public abstract RowCursor getCacheDeletedRows(DbTableMeta table, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode query, long cachedTime) throws PhoenixException;

    /**
     * Returns the version of the Phoenix.
     */
    public abstract String getVersion();

    /**
     * Returns the Phoenix's instance name.
     */
    public abstract String getInstanceName();

    private static String[] operationNames = {"INSERT", "DELETE", "UPDATE", "UPSERT"};

    // ***********************************************************
    // Routines for MultiStatement Support
    // ***********************************************************
    /** This is called by the api to execute other native SQL statements. */
    public QueryResult executeNativeDDL(Session session, BaseRequest request, String body)
    {
        // Unlike the other native-statement methods, this one reports error 5581 with the
        // operation name as its argument rather than 9956.
        throw PhoenixErrorFactory.createErrorWithArgs(5581, new Object[] {"NATIVE DDL"});
    }

    /** This is called by the adapter to prepare other native SQL statements. */
    public QueryResult prepareNativeDQML(Session session, BaseRequest request, String body)
    {
        // The base native prepare and execute methods always throw, so a subclass that accepts
        // native SQL must override each one it uses.
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * This is called by the adapter to prepare other native SQL statements.
     * */
    public QueryResult prepareNativeDDQL(Session session, BaseRequest request, String queryText)
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * This is called by the adapter to execute other native SQL statements.
     */
    public QueryResult executeNativeDQML(Session session, BaseRequest request, String queryText)
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * This is called by the api to optimize a query to a single pass-thru
     * native statement. The base implementation returns null.
     */
    public BaseRequest optimizeStatementQueryAsPassThru(Session session, QueryNode query)
    {
        return null;
    }

    /**
     * This is called by the api to parse a native statement. The base
     * implementation returns null.
     */
    public BaseRequest parseNativeStatement(NativeStatement request)
    {
        return null;
    }

    /**
     * Returns if the adapter can apply all the WHERE filters for a given table.
     */
    public boolean canPushFullWhereFilter(QueryBlock container, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode qNode)
    {
        return false;
    }

    /**
     * Check if the adapter can apply COUNT/SUM/MIN/MAX/AVG aggregate
     *  functions
     */
    public boolean canPushAggregates(QueryBlock container, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode[] exprs)
    {
        return false;
    }

    /** Check if the adapter can apply a GROUP BY Clause */
    public boolean canPushGroupBy(QueryBlock st, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode[] groupBy)
    {
        return false;
    }

    /** Check if the adapter can apply a HAVING clause */
    public boolean canPushHaving(QueryBlock st, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode[] exprs, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode expression)
    {
        return false;
    }


    public boolean setupServerEvaluation(QueryBlock query)
    {
        return true;
    }

    /** Check if the adapter can apply an ORDER BY clause */
    public boolean canPushOrderBy(QueryBlock st, ExprNode[] exprs)
    {
        return false;
    }

    public boolean canPushdownTruncateTable(DbTableMeta table)
    {
        return false;
    }

    public int truncateTable(DbTableMeta table)
    {
        // Must be overridden together with canPushdownTruncateTable(); the base implementation
        // always throws error 9956.
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /** Check if the adapter can apply an logical not operator */
    public boolean canPushLogicalNotOperator()
    {
        // Unlike the other capability checks here, which default to false, logical NOT is reported
        // as supported unless a subclass says otherwise.
        return true;
    }

    /**
     * This is called to setup the processing limit and skip clauses for
     * pagination.
     *
     * @param select the query block to apply the clauses to
     * @param bufferOffset number of rows to skip
     * @param resultLimit number of rows to return
     */
    public void pushSkipAndLimit(QueryBlock select, int bufferOffset, int resultLimit)
    {
        // This throws UnsupportedOperationException rather than a Phoenix error, so every concrete
        // adapter has to override it.
        throw new UnsupportedOperationException("This method must be implemented in the adapter layer, even if the data source does not support it --");
    }

    /** Returns if your Phoenix supports parameter batch update operations. */
    public boolean supportsParamBatchUpdate()
    {
        return false;
    }

    /** Returns if your Phoenix supports parameter batch delete operations. */
    public boolean supportsParamBatchDelete()
    {
        return false;
    }

    public void logOperationChunk(Level level, ResultBatch request, int offset, int length)
    {
        // Checking the level first avoids building a message for every row when it would be
        // discarded.
        if (!logBuilder.isLoggable(level))
        {
            return;
        }

        // operationType is 1-based: 1 INSERT, 2 DELETE, 3 UPDATE, 4 UPSERT. Any other value throws
        // ArrayIndexOutOfBoundsException before anything is logged.
        String op = operationNames[request.operationType - 1];
        // Logs rows[offset] through rows[offset + length - 1], and the caller must keep that range
        // inside request.rows. Row numbers restart at 1 for each chunk, so offset 100 and length 2
        // logs rows 100 and 101 as Row#:1 and Row#:2.
        for (int rowIndex = 0; rowIndex < length; rowIndex++)
        {
            logBuilder.startLogMessage();

            final Object[] row = request.rows[rowIndex + offset];
            logBuilder.addLogPair(op, request.metadata.getMetaObject().getName());
            logBuilder.addSection(")-Row#:" + (rowIndex + 1));
            // row[i] is read by column position, so each row needs at least request.columns.length
            // values.
            for (int i = 0; i < request.columns.length; i++)
            {
                // for an INSERT only the columns listed in columnIndexes are logged
                if (request.operationType != 1 ||
                        Arrays.binarySearch(request.columnIndexes, i) >= 0)
                {
                    // The binarySearch above is only correct if columnIndexes is sorted ascending;
                    // with unsorted indexes, listed INSERT columns can be left out of the log.
                    Column colContainer = request.columns[i];
                    logBuilder.addLogPair(colContainer.getDefinition().getName(), String.valueOf(row[i])).addText(',');
                }
            }
            logBuilder.endSection();
            logBuilder.log(level, "opChunk");
        }
    }

    protected void logOperationFailure(
            Level level, ResultBatch request, int rowIndex,
            RowErrorInfo err)
    {
        if (!logBuilder.isLoggable(level))
        {
            return;
        }

        // Same operationType indexing as logOperationChunk. rowIndex is zero-based and is logged
        // one-based, so rowIndex 0 appears as Row#: 1.
        String op = operationNames[request.operationType - 1];
        logBuilder.startLogMessage().addSection(op)
                .addLogPair("Row#:", Integer.valueOf(rowIndex + 1))
                .addLogPair("FAILED:", err.getMessage())
                .addLogPair(" SQLSTATE", err.getSqlState())
                .addLogPair("ERROR NO", Integer.valueOf(err.getColumn()))
                .endSection().log(level, "opFailure");
    }

    /**
     * Creates a new XMLInputFactory after applying the class loader
     * workaround (see {@link #adjustClassLoader()}). DTD support and
     * external entities are disabled.
     */
    public static XMLInputFactory newXMLInputFactoryInstance()
    {
        // The class loader step comes before newInstance() because StAX factory lookup goes
        // through the thread's context class loader.
        adjustClassLoader();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // These properties are set after the factory is created, so an implementation that rejects
        // either one makes this method throw IllegalArgumentException instead of returning a
        // factory.
        factory.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
        factory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
        return factory;
    }

    /**
     * Creates a new XMLOutputFactory after applying the class loader
     * workaround (see {@link #adjustClassLoader()}).
     */
    public static XMLOutputFactory newXMLOutputFactoryInstance()
    {
        // Unlike the input factory, no properties are set on the output or event factories.
        adjustClassLoader();
        return XMLOutputFactory.newInstance();
    }

    /**
     * Creates a new XMLEventFactory after applying the class loader
     * workaround (see {@link #adjustClassLoader()}).
     */
    public static XMLEventFactory newXMLEventFactoryInstance()
    {
        adjustClassLoader();
        return XMLEventFactory.newInstance();
    }

    /**
     * Unless the system property "DDTEK.enableClassLoaderWorkaround" is set to
     * false, sets the current thread's context class loader to a wrapping class
     * loader built from the current context class loader and this library's
     * class loader.
     */
    public static void adjustClassLoader()
    {
        // The property is read only on the first call, and later changes are ignored while the
        // class stays loaded. The field is not synchronized, so two threads may both read the
        // property; they get the same answer.
        if (classLoaderWorkaround == -1)
        {
            // With the default of true, setting the property to "yes" or "1" still turns the
            // workaround off.
            classLoaderWorkaround = getSystemPropertyAsBoolean("DDTEK.enableClassLoaderWorkaround", true) ? 1 : 0;
        }
        if (classLoaderWorkaround == 1)
        { // Applying the workaround
            try
            { // Be extra careful around class loader problems
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                ClassLoaderWrapper wrapper = workaroundClassLoader;

                // Bail if we already patched the context class loader or if it is ours:
                if (classLoader != wrapper
                        && classLoader != AbstractPhoenixAdapter.class.getClassLoader())
                {

                    // Reuse the existing wrapper if it already wraps this loader:
                    if (wrapper == null ||
                            wrapper.getContextLoader() != classLoader)
                    {
                        // Don't wrap a wrapper of our class loader:
                        if (classLoader.getClass().getName().equals(ClassLoaderWrapper.class.getName()))
                        {
                            // The wrapper is matched by class name rather than instanceof, so a
                            // copy loaded by a different class loader is also recognized. Its
                            // parent is wrapped instead, so a wrapper is never wrapped directly.
                            classLoader = classLoader.getParent();
                        }
                        // The single static wrapper is replaced, so when threads alternate between
                        // different context loaders a new wrapper is built on each switch; only
                        // the latest is remembered.
                        wrapper = new ClassLoaderWrapper(
                                classLoader, AbstractPhoenixAdapter.class.getClassLoader());
                        workaroundClassLoader = wrapper;
                    }
                    // Installing the loader is the last step, so a failure anywhere earlier leaves
                    // the thread's context class loader unchanged.
                    Thread.currentThread().setContextClassLoader(
                            wrapper);
                }
            }
            catch (final Throwable e)
            {
                // ignore - this is a workaround, safest path is to do nothing
            }
        }
    }

    static boolean getSystemPropertyAsBoolean(final String name, final boolean defaultValue)
    {
        // The read runs inside doPrivileged, so under a security manager it uses this library's
        // permissions rather than those of its callers.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            @Override
            public Boolean run()
            {
                String value = System.getProperty(name);
                if (value == null)
                {
                    return defaultValue;
                }
                // Only "true", in any case, gives true; every other value gives false. The default
                // applies only when the property is absent.
                return Boolean.parseBoolean(value);
            }
        });
    }

    /**
     * Get the actual refresh mode.
     *
     * @param value The requested value; 0 means use the cache settings.
     * @param cache The caching properties.
     * @return the actual property value
     */
    public int getActualRefreshMode(int value, CacheSettings cache)
    {
        // cache is read only when value is 0, so it may be null otherwise. Every other value,
        // negative ones included, is returned unchanged, so 3 stays 3.
        if (value == 0)
        {
            return cache.getEffectiveRefreshMode();
        }
        return value;
    }

    public String getQueryDatabase()
    {
        // The base implementation always returns null and setQueryDatabase() does nothing, so a
        // subclass must override both for a query database to take effect.
        return null;
    }

    public AsyncLogger getLogBuilder()
    {
        return logBuilder;
    }

    /**
     * Set the database to be used in subsequent queries.
     *
     * @param name the name of the catalog
     * @throws PhoenixException if the database cannot be set
     */
    public void setQueryDatabase(String name) throws PhoenixException
    {
        // by default, do nothing
    }

    /**
     * An implementation may use this to check the Phoenix service statement
     * call count limit. Throws if the count is negative.
     */
    public int checkServiceStmtCallLimit(int statementCount) throws PhoenixException
    {
        // Zero is accepted and the count is returned unchanged. No upper limit is checked here;
        // only negative values throw error 9092.
        if (statementCount < 0)
        {
            throw error.createErrorWithCode(9092);
        }
        return statementCount;
    }

    /**
     * Error factory for this Phoenix type.
     */
    public PhoenixErrorFactory getError()
    {
        return error;
    }

    /**
     * JDBC getCatalogs().
     * @see java.sql.DatabaseMetaData#getCatalogs()
     */
    public QueryResult getCatalogsNative() throws SQLException
    {
        // Each ...Native metadata method below throws error 9956 unless a subclass overrides it,
        // so an adapter that serves native metadata must override every one it needs.
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getSchemas(String catalog, String schemaPattern).
     * @see java.sql.DatabaseMetaData#getSchemas(String catalog, String schemaPattern)
     */
    public QueryResult getSchemasNative(String catalog, String schemaPattern)
            throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getTableTypes().
     * @see java.sql.DatabaseMetaData#getTableTypes()
     */
    public QueryResult getTabletypesNative() throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getTypeInfo().
     * @see java.sql.DatabaseMetaData#getTypeInfo()
     */
    public QueryResult getTypeInfoNative() throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types).
     * @see java.sql.DatabaseMetaData#getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
     * */
    public QueryResult getTablesNative(String catalog, String schemaPattern,
                                       String tableNamePattern, String[] types) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getColumns(String catalog, String schemaPattern,String tableNamePattern, String columnNamePattern).
     * @see java.sql.DatabaseMetaData#getColumns(String catalog, String schemaPattern,String tableNamePattern, String columnNamePattern)
     * */
    public QueryResult getColumnsNative(String catalog, String schemaPattern,
                                        String tableNamePattern, String columnNamePattern) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getColumnPrivileges(String catalog, String schema, String table,String columnPattern).
     * @see java.sql.DatabaseMetaData#getColumnPrivileges(String catalog, String schema, String table,String columnPattern)
     * */
    public QueryResult getColumnPrivilegesNative(String catalog, String schema, String table,
                                                 String columnPattern) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getTablePrivileges(String catalog, String schemaPattern,String tableNamePattern).
     * @see java.sql.DatabaseMetaData#getTablePrivileges(String catalog, String schemaPattern,String tableNamePattern)
     * */
    public QueryResult getTablePrivilegesNative(String catalog, String schemaPattern,
                                                String tableNamePattern)
            throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getPrimaryKeys(String catalog, String schema, String table).
     * @see java.sql.DatabaseMetaData#getPrimaryKeys(String catalog, String schema, String table)
     * */
    public QueryResult getPrimaryKeysNative(String catalog, String schema, String table)
            throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getIndexInfo(String catalog, String schema, String table,boolean unique, boolean approximate).
     * @see java.sql.DatabaseMetaData#getIndexInfo(String catalog, String schema, String table,boolean unique, boolean approximate)
     * */
    public QueryResult getIndexInfoNative(String catalog, String schema, String table,
                                          boolean unique, boolean approximate) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getImportedKeys(String catalog, String schema, String table).
     * @see java.sql.DatabaseMetaData#getImportedKeys(String catalog, String schema, String table)
     * */
    public QueryResult getImportedKeysNative(String catalog, String schema, String table)
            throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getExportedKeys(String catalog, String schema, String table).
     * @see java.sql.DatabaseMetaData#getExportedKeys(String catalog, String schema, String table)
     * */
    public QueryResult getExportedKeysNative(String catalog, String schema, String table)
            throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getCrossReference(String parentCatalog, String parentSchema, String parentTable,
     *      String foreignCatalog, String foreignSchema, String foreignTable).
     * @see java.sql.DatabaseMetaData#getCrossReference(String parentCatalog, String parentSchema, String parentTable, 
     *      String foreignCatalog, String foreignSchema, String foreignTable)
     * */
    public QueryResult getCrossReferenceNative(String parentCatalog, String parentSchema,
                                               String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getFunctions(String catalog, String schemaPattern, String functionNamePattern).
     * @see java.sql.DatabaseMetaData#getFunctions(String catalog, String schemaPattern, String functionNamePattern)
     * */
    public QueryResult getFunctionsNative(String catalog, String schemaPattern,
                                          String functionNamePattern) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getFunctionColumns(String catalog, String schemaPattern,String functionNamePattern, String columnNamePattern).
     * @see java.sql.DatabaseMetaData#getFunctionColumns(String catalog, String schemaPattern,String functionNamePattern, String columnNamePattern)
     * */
    public QueryResult getFunctionColumnsNative(String catalog, String schemaPattern,
                                                String functionNamePattern, String columnNamePattern) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getProcedures(String catalog, String schemaPattern, String procedureNamePattern).
     * @see java.sql.DatabaseMetaData#getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
     * */
    public QueryResult getProceduresNative(String catalog, String schemaPattern,
                                           String procedureNamePattern) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getProcedureColumns(String catalog, String schemaPattern,String procedureNamePattern, String columnNamePattern).
     * @see java.sql.DatabaseMetaData#getProcedureColumns(String catalog, String schemaPattern,String procedureNamePattern, String columnNamePattern)
     * */
    public QueryResult getProcedureColumnsNative(String catalog, String schemaPattern,
                                                 String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getBestRowIdentifier(String catalog, String schema, String table,int scope, boolean nullable).
     * @see java.sql.DatabaseMetaData#getBestRowIdentifier(String catalog, String schema, String table,int scope, boolean nullable)
     * */
    public QueryResult getBestRowIdentifierNative(String catalog, String schema,
                                                  String table, int scope, boolean nullable) throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    /**
     * JDBC getVersionColumns(String catalog, String schema, String table).
     * @see java.sql.DatabaseMetaData#getVersionColumns(String catalog, String schema, String table)
     * */
    public QueryResult getVersionColumnsNative(String catalog, String schema, String table)
            throws SQLException
    {
        throw PhoenixErrorFactory.createErrorForCode(9956);
    }

    public BaseRequest getPassthruStatement(String statement)
    {
        return null;
    }

    // The transaction methods do nothing by default, so without overrides auto-commit changes,
    // commits and rollbacks are accepted with no effect.
    public void setAutoCommit(boolean autoCommit)
    {

    }

    public void rollback()
    {

    }

    public void commit()
    {

    }

    public boolean canExecuteParameterBatch(BaseRequest request)
    {
        return false;
    }
    
    public QueryResult executeNativeParameterBatch(Session session, BaseRequest request, ParameterBatch parameterBatch)
    {
        // Reports error 201 as a result instead of throwing. canExecuteParameterBatch() returns
        // false by default, so the two are meant to be overridden together.
        return QueryResult.fromError(SqlErrors.createError(201));
    }

    public QueryResult initializeNonResultSetDBMetaDataForPassthru()
    {
        return null;
    }


    public TimeZone getClientTimeZone()
    {
        // Requires the owner session and its clientCalendar to be non-null; the zone is read again
        // on every call.
        return ownerContext.getOwnerSession().clientCalendar.getTimeZone();
    }


}
