package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IdentifierQuoter;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.StringQuoter;

/**
 * A statement that is kept in the connection's statement cache.
 */
class CachedStatement extends BaseStatement {

    static String  revision = "$Revision$";


    // The SQL text and flags
    private String sqlText = "";

    private boolean bound = false;
    private boolean open = false;


    /**
     * Constructor.
     */
    CachedStatement(Database connection, SchemaRef schemaRef, int type) throws SchemaException {
        super(connection, schemaRef, type);
    }


    /**
     * Close the underlying statement.
     */
    private final void closeStatement(CloudSession session) {
        if (state != null) {
            try {
                state.close(false);
            }
            catch (SchemaException e) {
            }
        }
        // The state is cleared even if closing it failed.
        state = null;
        onSqlChange(session);
    }

    /**
     * @return <code>true</code> if this statement is open.
     */
    @Override
    public boolean isOpen() {
        return open;
    }


    /**
     * Execute the statement.
     */
    @Override
    public void execute(CloudSession session) throws SchemaException {
        executeStatement(session, autoCommit);
    }


    /**
     * Open the statement from the cache and read its records.
     */
    private final void executeStatement(CloudSession session ,boolean applyPending) throws SchemaException {
        // Empty text never opens, and executing an open statement does nothing.
        if (sqlText.length() == 0 || open) {
            return;
        }
        try {
            state = connection.cache.open(this ,sqlText ,applyPending ,bound);
            // Skip the pending entries of an appendable state
            int index = 0;
            // An appendable state's pending entries come first in the records, so reading starts
            // just after them.
            if (state.appendable) {
                index = state.getPendingCount();
            }
            Record record;
            while ((record = (Record)records.get(index)) != null) {
                // The next index is the current index plus the current record's kind and its length;
                // a record of kind 3 and length 40 at index 10 moves reading to index 53.
                // Reading stops when no record is found at that index.
                index += record.getKind() + record.getLength();
                record.initColumns();

                readRecord(record);
            }
        }
        catch (SchemaException e) {
            // The row count is taken before closeStatement clears the state, so the error reports
            // the rows read so far, or 0 if the cache never returned a state.
            int count = state == null ? 0 : state.getRowCount();
            closeStatement(session);
            throw ErrorFactory.create(76, new Object[]{new Integer(count), e.getMessage()});
        }
        catch (RuntimeException e) {
            int count = state == null ? 0 : state.getRowCount();
            closeStatement(session);
            // The class name is added because the message of a runtime exception may be null.
            throw ErrorFactory.create(76, new Object[]{new Integer(count), e.getClass().getName() + ": " + e.getMessage()});
        }
        // Success!
        open = true;

        applyPending(applyPending);
    }


    /**
     * Release the underlying statement.
     */
    @Override
    public void close(CloudSession session) throws SchemaException {

        connection.cache.release(this);
        state = null;
        onSqlChange(session);
        open = false;
    }


    /**
     * Prepare the statement.
     */
    private final void prepareStatement(CloudSession session ,String sqlText ,boolean bound ,boolean applyPending) throws SchemaException {
        if (sqlText == null) {
            sqlText = "";
        }

        // The earlier state goes back to the cache before the new text takes its place.
        close(session);

        this.sqlText = sqlText;
        // A statement with empty text is never bound.
        this.bound = bound && this.sqlText.length() > 0;

        executeStatement(session ,applyPending);
    }


    //
    // ============== Protected Implementation ===================
    //


    /**
     *
     * {@link BaseStatement#prepare(CloudSession ,String ,boolean ,boolean) }
     */
    @Override
    protected void prepare(CloudSession session ,String sqlText ,boolean bound ,boolean applyPending) throws SchemaException {
        if (getStatementType() != 5) {
            session.verifyConnection();
        }

        // Text is trimmed so the comparison with the cached text ignores surrounding whitespace.
        sqlText = sqlText.trim();

        if (applyPending && IdentifierQuoter.getInstance().isReserved(sqlText)) {
            throw ErrorFactory.create(196, sqlText);
        }
        
        // Check to see if the current statement state can be used
         if (bound
            || bound != this.bound
            || !this.sqlText.equals(sqlText)
            || !open) {
            prepareStatement(session ,sqlText ,bound ,autoCommit);
        }

        // Execute automatically
        if (this.bound) {
            applyPending(true);
        }
    }


    /**
     *
     * {@link BaseStatement#getSql() }
     */
    @Override
    protected String getSql() {
        return sqlText;
    }


    /**
     *  @see BaseStatement#isBound()
     */
    @Override
    protected boolean isBound() {
        return this.bound;
    }


    /**
     *
     * @see BaseStatement#setCursorName(String)
     */
    @Override
    public void setCursorName(String cursor) throws SchemaException {
        if (state == null || !state.appendable) {
            throw ErrorFactory.createError(150);
        }
        state.append(cursor);
    }


    /**
     * @see BaseStatement#getCursorName()
     */
    @Override
    public String getCursorName() {

        String name = state == null ? null : state.getText();
        return name == null ? null : StringQuoter.quote(name ,'"' ,true);
    }


    //
    // ============================ Package implementation ===========================================
    //

    /**
     * @see BaseStatement#checkExecutable()
     */
    @Override
    final void checkExecutable() throws SchemaException {
        if (sqlText.length() == 0) {
            throw ErrorFactory.createError(48);
        }
        if (isNotReady()) {
            throw ErrorFactory.createError(32);
        }
    }


    /**
     * @see BaseStatement#isNotReady()
     */
    @Override
    public boolean isNotReady() {

        return !isOpen() || super.isNotReady();
    }


    /**
     * @see BaseStatement#onSqlChange(String)
     */
    @Override
    final void onSqlChange(String appendText) throws SchemaException {
        // NOP.
    }


    /**
     * @see BaseStatement#applyAutoCommit(boolean)
     */
    @Override
    final void applyAutoCommit(boolean autoCommit) throws SchemaException {
        // A bound statement cannot turn auto commit off.
        if (bound && !autoCommit) {
            throw ErrorFactory.createError(32);
        }

        prepareStatement(null ,sqlText ,bound ,autoCommit);
        applyPending(autoCommit);
    }


    /**
     * @see BaseStatement#canBatch()
     */
    @Override
    final boolean canBatch() {
        // Never batch for a cached statement
        return false;
    }
    
    
    /**
     * Copy the statement.
     */
    @Override
    protected BaseStatement copy( ) throws SchemaException {
    	// The copy shares the connection, schema and type, but starts closed with no SQL text.
    	return new CachedStatement( connection ,schemaRef ,getStatementType( ));
    }
    
    
    /**
     * Reset the statement.
     */
    @Override
    final void reset( ) throws SchemaException {
    	// Empty text releases the state and leaves the statement closed and unbound.
    	prepareStatement( null ,"" ,false ,false );
    }
}
