/*
 * Serves as the base for data-source adapters. It holds the owner result context, the metadata
 * source, a log builder and an error factory that subclasses share, and it declares the abstract
 * operations a concrete adapter must supply: open and close, query and report execution, row
 * changes, bulk jobs, DDL and server information. Optional capabilities have default bodies.
 * Pushdown probes mostly answer false, and the native metadata and native SQL entry points throw
 * the exception for code 9956, so a subclass overrides only what its source supports. Static
 * helpers build StAX factories after wrapping the thread's context class loader, and the instance
 * helpers write per-row log lines for batch operations.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaReport;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ParameterDef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.CachedStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SessionCatalog;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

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

public abstract class AbstractDataAdapter implements WebServiceCounters {

    static String footprint = "$Revision$";

    /**
     * Tri-state flag for the class loader workaround. The value -1 means the system property has
     * not been read yet, 1 means enabled and 0 means disabled. It is filled lazily by
     * adjustClassLoader.
     */
    private static int classLoaderWorkaroundMode = -1;
    /**
     * Last wrapper created by adjustClassLoader. It is reused as long as the thread's context
     * loader is still the one it wraps.
     */
    private static com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.WrappingClassLoader workaroundClassLoader = null;
    /**
     * Supplies the logger, call governor, owner session and warning sink, so it must be non-null
     * when the constructor runs.
     */
    private final ResultContext ownerContext;
    protected final MetaDatabase metadataSource;
    protected MetaMap metaMap;
    public final LogBuilder logBuilder;
    protected boolean allowReportParameters = true;
    /**
     * Built once in the constructor through the overridable createError.
     */
    protected final ExceptionFactory error;
    protected com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions options = null;
    protected final DriverApiBase connectionSettings;

    /**
     * Fields are assigned before createError runs, so an override may read connectionSettings,
     * logBuilder and metadataSource. Fields declared in the subclass itself are still unset at
     * that point, because the subclass constructor body has not run yet.
     */
    protected AbstractDataAdapter( DriverApiBase connectionSettings, ResultContext ownerContext, MetaDatabase metadataSource ) {
        this.ownerContext = ownerContext;
        this.connectionSettings = connectionSettings;
        logBuilder = new LogBuilder( ownerContext.getLogger() );
        this.metadataSource = metadataSource;
        error = createError();
    }

    public abstract ExceptionFactory createError();

    /**
     * Only checks the limit and never increments the governor's count. It returns true when one
     * more call would exceed the limit. For example, with count 10 and limit 10, 11 > 10 is true,
     * so warning 9088 is queued on the context. When maxDepth is 1 the check is skipped and the
     * method returns false.
     */
    public boolean checkWebServiceCallLimit() {
        CallGovernor g = ownerContext.getCallGovernor();
        if( g.maxDepth == 1 ) return false;
        boolean failed = (g.count + 1 > g.limit);
        if( failed ) addWarning( error.newError( 9088 ));
        return failed;
    }

    public void setAllowReportParameters( boolean flag ) {
        allowReportParameters = flag;
    }

    public boolean getAllowReportParameters() {
        return allowReportParameters;
    }

    public void setMetaMap( MetaMap metaMap ) {
        this.metaMap = metaMap;
    }

    public MetaMap getMetaMap() {
        return this.metaMap;
    }

    public CallGovernor getCallGovernor() {
        return ownerContext.getCallGovernor();
    }

    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession getOwnerSession() {
        return ownerContext.getOwnerSession();
    }

    public ResultContext getOwnerContext() {
        return ownerContext;
    }

    /**
     * Warnings are not kept here; they go straight to the owner context.
     */
    public void addWarning( PhoenixException w ) {
        ownerContext.addWarning( w );
    }

    public abstract void open() throws PhoenixException;
    public abstract void close() throws PhoenixException;
    public abstract DatabaseProvider getFactory();

    public abstract com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions getOptions();

    public abstract com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions getConfigOptions();

    /**
     * Returns null by default; subclasses that can run a cached statement as pass-through override
     * this.
     */
    public AbstractQuery optimizeStatementQueryAsPassThru( com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession session, CachedStatement statement ) {
        return null;
    }

    public AbstractQuery parseNativeStatement( SessionCatalog catalog ) {
        return null;
    }

    public abstract RowCursor executeReader( NestedSelect query, long maxRows, boolean computeTotal ) throws PhoenixException;

    public abstract String getNativeCommandText( NestedSelect query ) throws PhoenixException;

    public abstract long getTableRowCount( SqlStatement statement, TableMeta table );

    /**
     * Accepts every query by default.
     */
    public boolean validateQuery( NestedSelect query ) throws PhoenixException {
        return true;
    }

    public boolean getAdditiveOnlyRefreshMap() {
        return false;
    }

    /**
     * No data page by default, and the setter below ignores its argument.
     */
    public com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ChangeTracker getDataPage() {
        return null;
    }
    public void setDataPage( com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ChangeTracker dataPage ) {
    }

    public abstract ResultSetReader executeReport( MetaReport report, ParameterDef[] parameters, Object[] results ) throws PhoenixException;

    public abstract MetaReport[] buildReportList() throws PhoenixException;

    public abstract void loadReportParameterInfo( MetaReport report ) throws PhoenixException;

    public abstract int changeRows( RowBatch inputRows ) throws PhoenixException;

    public abstract int getBulkMaxBatchSize( int recordsLoaded );

    public abstract com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DataSource createBulkJob( DataSource.RowSetup setup ) throws PhoenixException;

    public abstract HashMap<String, Integer> createTable( TableDefinition table ) throws PhoenixException;

    public abstract HashMap<String, Integer> dropTable( TableMeta table, boolean cascading ) throws PhoenixException;

    public abstract HashMap<String, Integer> alterAddColumn( TableMeta table, ColumnDefinition column, int patientColumnNo ) throws PhoenixException;

    public abstract HashMap<String, Integer> alterDropColumn( ColumnMetadata2 column ) throws PhoenixException;

    public abstract HashMap<String, Integer> alterAddForeignKey( TableMeta table, ColumnMetadata2 fkColumn, MetaColumnSet target ) throws PhoenixException;

    public abstract long getServerTime() throws PhoenixException;

    public abstract RowCursor getCacheDeletedRows( TableMeta metadata, com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode offset, long maxRows ) throws PhoenixException;

    public abstract String getVersion();

    public abstract String getInstanceName();

    /**
     * Indexed by batch.kind - 1, so kind 1 maps to INSERT, 2 to DELETE, 3 to UPDATE and 4 to
     * UPSERT. Any other kind raises ArrayIndexOutOfBoundsException in the logging methods.
     */
    private static String[] operationNames = new String[]{ "INSERT", "DELETE", "UPDATE", "UPSERT" };

    public QueryResult executeNativeDDL(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession session, AbstractQuery query, String sql) {
        // Throws the exception for code 5581 with "NATIVE DDL" as its argument, rather than
        // returning a result. The three native DQML/DDQL methods below throw code 9956 instead.
        throw ExceptionFactory.newException( 5581, new Object[]{ "NATIVE DDL" } );
    }

    public QueryResult prepareNativeDQML(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession session, AbstractQuery query, String sql) {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult prepareNativeDDQL(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession session, AbstractQuery query, String sql) {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult executeNativeDQML(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession session, AbstractQuery query, String sql) {
        throw ExceptionFactory.newException( 9956 );
    }

    public AbstractQuery getPassthruStatement( String command ) {
        return null;
    }

    /**
     * Pushdown probes in this group default to false, so nothing is pushed unless a subclass opts
     * in. setupServerEvaluation and canPushLogicalNotOperator are the exceptions and default to
     * true.
     */
    public boolean canPushFullWhereFilter( NestedSelect sel, QueryNode node ) {
        return false;
    }

    public boolean canPushAggregates( NestedSelect sel, QueryNode[] distinctCols ) {
        return false;
    }

    public boolean canPushGroupBy( NestedSelect sel, QueryNode[] groupBy ) {
        return false;
    }

    public boolean canPushHaving( NestedSelect sel, QueryNode[] groupBy, QueryNode having) {
        return false;
    }

    public boolean setupServerEvaluation( NestedSelect sel) {
        return true;
    }

    public boolean canPushOrderBy( NestedSelect sel, com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser.SqlExpression[] orderBy ) {
        return false;
    }

    public boolean canPushdownTruncateTable( TableMeta meta ) {
        return false;
    }

    /**
     * Throws code 9956 unless overridden, so it should only be reached when
     * canPushdownTruncateTable has been overridden to return true.
     */
    public int truncateTable( TableMeta meta ) {
        throw ExceptionFactory.newException( 9956 );
    }

    public boolean supportsParamBatchUpdate(){
        return false;
    }

    public boolean supportsParamBatchDelete(){
        return false;
    }

    public boolean canPushLogicalNotOperator(){
        return true;
    }

    /**
     * Always throws UnsupportedOperationException, so every concrete adapter has to override it.
     */
    public void pushSkipAndLimit( NestedSelect query, int skipRows, int topRows ) {
        throw new UnsupportedOperationException( "This method must be implemented in the adapter layer, even if the data source does not support it --");
    }

    /**
     * Writes one log message per row for count rows starting at offset. Row numbers are 1-based
     * within the chunk: with offset 50 and count 2, rows[50] and rows[51] are logged as Row#:1 and
     * Row#:2. The early return skips all string building when the level is disabled.
     */
    public void logOperationChunk( Level level, RowBatch batch, int offset, int count ) {
        if( !logBuilder.isLoggable( level ) ) return;
        String operation = operationNames[ batch.kind - 1 ];
        for( int r = 0; r < count; ++r ) {
            logBuilder.startLogMessage();
            Object[] row = batch.rows[ r + offset ];
            logBuilder.addLogPair( operation, batch.table.getMetaObject().getName() );
            logBuilder.addSection( ")-Row#:" + (r + 1));
            for( int c = 0; c < batch.columns.length; ++c ) {
                ColumnMetadata2 col = batch.columns[ c ];
                // for inserts, only the listed column indexes are logged
                if( batch.kind == 1 ) {
                    // Arrays.binarySearch requires columnIndexes to be sorted ascending; a
                    // non-negative result means column c is in the list.
                    if( Arrays.binarySearch( batch.columnIndexes, c ) >= 0 ) {
                        logBuilder.addLogPair( col.getColumn().getName(), String.valueOf( row[c] )).addText( ',' );
                    }
                } else {
                    // For every other operation kind, each column in the batch is logged.
                    logBuilder.addLogPair( col.getColumn().getName(), String.valueOf( row[c] )).addText( ',' );
                }
            }
            logBuilder.endSection();
            logBuilder.log( level, "opChunk" );
        }
    }

    /**
     * Takes a zero-based row and prints it 1-based, together with the error's message, SQLSTATE
     * and code, in a single message.
     */
    protected void logOperationFailure( Level level, RowBatch batch, int row, ErrorDetail error ) {
        if( !logBuilder.isLoggable( level ) ) return;
        String operation = operationNames[ batch.kind - 1 ];
        logBuilder.startLogMessage()
            .addSection( operation )
            .addLogPair( "Row#:", Integer.valueOf( row + 1 ) )
            .addLogPair( "FAILED:", error.getMessage() )
            .addLogPair( " SQLSTATE", error.getState() )
            .addLogPair(  "ERROR NO", Integer.valueOf( error.getCode() ) )
            .endSection()
            .log( level, "opFailure" );
    }

    /**
     * adjustClassLoader runs first so that the factory lookup in newInstance goes through the
     * wrapped context loader. The same ordering applies to the output and event factories below.
     */
    public static XMLInputFactory newXMLInputFactoryInstance() {
        adjustClassLoader();
        XMLInputFactory f = XMLInputFactory.newInstance();
        // disable DTDs and external entities
        f.setProperty( "javax.xml.stream.supportDTD", false );
        f.setProperty( "javax.xml.stream.isSupportingExternalEntities", false );
        return f;
    }

    public static XMLOutputFactory newXMLOutputFactoryInstance() {
        adjustClassLoader();
        return XMLOutputFactory.newInstance();
    }

    public static XMLEventFactory newXMLEventFactoryInstance() {
        adjustClassLoader();
        return XMLEventFactory.newInstance();
    }

    // wraps the thread's context class loader so that this driver's classes are visible through it
    public static void adjustClassLoader() {
        // The property is read only on the first call and defaults to enabled when it is absent.
        if ( classLoaderWorkaroundMode == -1 ) {
            classLoaderWorkaroundMode = getSystemPropertyAsBoolean("DDTEK.enableClassLoaderWorkaround", true ) ? 1 : 0;
        }
        if( classLoaderWorkaroundMode == 0 ) return;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.WrappingClassLoader wrapper = workaroundClassLoader;
            // Nothing is changed when the context loader is already the cached wrapper or is this
            // driver's own loader.
            if ( loader != wrapper && loader != AbstractDataAdapter.class.getClassLoader() ){
                // The cached wrapper is reused only if it wraps exactly this loader; otherwise a
                // new one is built and cached, replacing the old one.
                if (wrapper == null || wrapper.getWrappedLoader() != loader) {
                    // Compared by class name so that a WrappingClassLoader from another loading of
                    // the class also matches. Its parent is wrapped instead, so wrappers are not
                    // nested.
                    if ( loader.getClass().getName().equals( com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.WrappingClassLoader.class.getName() )) loader = loader.getParent();
                    wrapper = new com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.WrappingClassLoader( loader, AbstractDataAdapter.class.getClassLoader() );
                    workaroundClassLoader = wrapper;
                }
                // Only the current thread's context loader is replaced, and it is not restored
                // afterwards.
                Thread.currentThread().setContextClassLoader( wrapper );
            }
        } catch (Throwable t) {
            //ignore - could have a SecurityException
        }
    }

    /**
     * Reads the property inside doPrivileged. A missing property yields defaultValue. Any other
     * value goes through Boolean.parseBoolean, so only "true" in any case gives true; "yes" or "1"
     * gives false.
     */
    static boolean getSystemPropertyAsBoolean( final String propertyName, final boolean defaultValue ) {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean readBooleanProperty() {
                String s = System.getProperty(propertyName);
                if (s == null) return defaultValue;
                return Boolean.parseBoolean(s);
            }
            @Override
            public Boolean run() {
                return readBooleanProperty();
            }
        }).booleanValue();
    }


    /**
     * A requested mode of 0 defers to the cache definition's effective mode, while any other value
     * is returned unchanged. For example, (0, def) returns def.getEffectiveRefreshMode(), and (2,
     * def) returns 2.
     */
    public int getActualRefreshMode( int UC_refreshMode, com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CacheDefinition def ) {
        return (UC_refreshMode == 0 ? def.getEffectiveRefreshMode() : UC_refreshMode);
    }

    public String getQueryDatabase() {
        return null;
    }

    public LogBuilder getLogBuilder() {
        return logBuilder;
    }

    public void setQueryDatabase(String copyTo) throws PhoenixException {
    }

    /**
     * A negative timeout raises error 9092. Otherwise the timeout is returned unchanged, so 0
     * gives 0 and 30000 gives 30000.
     */
    public int checkServiceStmtCallLimit(int queryTimeoutMs) throws PhoenixException {
        //validate input
        if(queryTimeoutMs < 0) {
            throw error.newError(9092);
        }

        //TODO: add call governor validation for queries
        return queryTimeoutMs;
    }

    public ExceptionFactory getError() {
        return error;
    }

    public QueryResult getCatalogsNative() throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getSchemasNative(String catalogName, String schemaPattern) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getTabletypesNative() throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getTypeInfoNative() throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getTablesNative(String catalogName, String schemaPattern, String tableNamePattern, String[] typeArr) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getColumnsNative(String catalogName, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getColumnPrivilegesNative(String catalogName, String schemaPattern, String table, String columnPattern) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getTablePrivilegesNative(String catalogName, String schemaPattern, String tablePattern) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getPrimaryKeysNative(String catalogName, String schemaPattern, String tableName) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getIndexInfoNative(String catalogName, String schemaPattern, String tableName, boolean uniqueness, boolean approximate) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getImportedKeysNative(String catalog, String schemaPattern, String tableName) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getExportedKeysNative(String catalog, String schemaPattern, String tableName) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getCrossReferenceNative(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getFunctionsNative(String catalogName, String schemaName, String funcNamePattern) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getFunctionColumnsNative(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getProceduresNative(String catalogName, String schemaName, String procNamePattern) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getProcedureColumnsNative(String catalogName, String schemaName, String cadProcNamePattern, String cadColumnNamePattern) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getBestRowIdentifierNative(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    public QueryResult getVersionColumnsNative(String catalog, String schema, String table) throws SQLException {
        throw ExceptionFactory.newException( 9956 );
    }

    /**
     * No adapter-side parameter batches by default. The matching executor below returns an error
     * result built from code 201 instead of throwing.
     */
    public boolean canExecuteParameterBatch(AbstractQuery query) {
        return false;
    }

    public QueryResult executeNativeParameterBatch(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession session, AbstractQuery query, RowNavigator navigator) {
        return QueryResult.fromError(ErrorFactory.error(201));
    }

    public QueryResult initializeNonResultSetDBMetaDataForPassthru() {
        return null;
    }

    /**
     * Taken from the owner session's calendar, so it needs an owner session to be present.
     */
    public TimeZone getClientTimeZone(){
        return ownerContext.getOwnerSession().getCalendar().getTimeZone();
    }

    /**
     * Transaction hooks do nothing by default; an adapter with transactional support overrides
     * them.
     */
    public void setAutoCommit(boolean autoCommit){}
    public void rollback(){}
    public void commit(){}
}
