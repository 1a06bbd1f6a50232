package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents an ApiResultSet base.
 *
 */
public abstract class AbstractResultSetBase {

    public static final int NONE = -1;

    // Request context used to create and drive the resultset
    protected final QueryStatement query;
    protected final DriverFactory factory;

    // Primary fetch loop
    protected int rowIndex;
    protected List<QueryRequest> rows = new LinkedList<>();
    protected ParameterizedStatement current = null;
    /**
     * wasNull is used to return information about whether the last item read was SQL <code>NULL</code>.
     */
    protected boolean wasNull;

    /**
     * The logical name of the resultset, or <code>null</code> if none was set
     */
    protected String name;

    /**
     * An optional label associated with the ApiResultSet
     */
    protected String label;

    protected HttpMethod method;

    protected final int[] columnIndexes;

    protected final ColumnMetadata[] columnMetadata;

    protected int position;

    protected Map<ColumnMetadata, Object> _values;

    /**
     * Creates a new resultset with an associated request using the given statement.
     *
     * @param query   The query associated with the resultset
     * @param request The request that generated it
     */
    protected AbstractResultSetBase(QueryStatement query, Request request) {
        this.query = query;
        this.factory = request == null ? null : request.getFactory();
        this.name = null;

        // A null query yields zero-length column arrays, so getColumnIndex then throws for any
        // index.
        int columnCount = query == null ? 0 : query.getColumnCount();

        this.columnIndexes = new int[columnCount];
        this.columnMetadata = new ColumnMetadata[columnCount];
        this.position = 0;

        // With a null request the factory stays null and initialize is never called. Subclass
        // field initializers have not yet run when initialize is invoked from here, but this
        // class's fields, including rows and the last* values, are already set.
        if (request != null) {
            initialize(request);
        }
    }

    protected abstract void initialize(Request request);

    /**
     * Returns the query associated with the resultset
     *
     * @return The query
     */
    public QueryStatement getQuery() {
        return this.query;
    }

    /**
     * Returns the metadata associated with the statement.
     *
     * @return The metadata for the statement.
     */
    public QueryMetadata getStatementMetadata() {
        // Returns null when there is no query or no result. A non-null result meta that is not a
        // QueryMetadata makes the cast throw.
        if (this.query == null) {
            return null;
        }

        if (this.query.getResult() == null) {
            return null;
        }

        return (QueryMetadata) this.query.getResult().getResultMeta();
    }

    /**
     * Returns information about whether the last item read was SQL <code>NULL</code>.
     *
     * @return <b>true</b> if the most recently read field was NULL
     */
    public boolean wasNull() {
        return this.wasNull;
    }

    /**
     * Returns the label associated with this ApiResultSet
     *
     * @return the label associated with this ApiResultSet
     */
    public String getLabel() {
        return this.label;
    }

    public int[] getColumnIndexes() {
        // Returns the internal array itself, so changes by the caller are seen by this resultset.
        return this.columnIndexes;
    }

    public int getColumnIndex(int index) {
        // The index must lie in 0..columnCount-1.
        return this.columnIndexes[index];
    }

    public ColumnMetadata[] getColumnMetadata() {
        return this.columnMetadata;
    }

    public int getPosition() {
        return position;
    }

    public int getLastColumn() {
        return lastColumn;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getLastOffset() {
        return lastOffset;
    }

    public int getLastLength() {
        return lastLength;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public int getLastCount() {
        return lastCount;
    }

    public Map<ColumnMetadata, Object> getValues() {
        return this._values;
    }

    public Map<ColumnMetadata, Object> getRowValues(int row) {
        return getValues();
    }

    /**
     * Sets the logical name of this ApiResultSet; an empty name is stored as <code>null</code>
     *
     * @param name The name of the ApiResultSet
     */
    public void setName(String name) {
        this.name = (name != null && !name.isEmpty()) ? name : null;
    }

    /**
     * Returns the name of this ApiResultSet.
     *
     * @return The name of this ApiResultSet, may return <code>null</code> if no name was set
     */
    public String getName() {
        return this.name;
    }

    public boolean hasNext() {
        // True while rowIndex is below the number of queued rows. An empty list gives false at
        // once.
        return this.rowIndex < this.rows.size();
    }

    public boolean next() {
        return false;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isAfterLast() {
        return false;
    }

    /**
     * Every last* value starts at -1 until something records a read.
     */
    protected int lastColumn = -1;
    protected int lastRow = -1;
    protected int lastOffset = -1;
    protected int lastLength = -1;
    protected int lastPosition = -1;
    protected int lastCount = -1;
}
