package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.KeyedMetadataMap;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.EntityMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

/**
 * Base class for cursors over one result set. Subclasses call open before fetchRows. done starts
 * false, so isDone reports that more data is available until a subclass sets it.
 */
public abstract class AbstractResultCursor {

    static String revision = "$Revision$";

    /**
     * Value getRowCount returns when the statement does not count rows. Using -1 keeps it distinct
     * from a real count of zero.
     */
    public static final int NONE = -1;

    /**
     * Owner of the result set
     */
    protected final AbstractCloudAdapter table;

    /**
     * Detailed information about the result set
     */
    public final ResultSetDescriptor metadata;

    /**
     * If true, the result set has been exhausted
     */
    protected boolean done;

    /**
     * Create an abstract result set.
     *
     * @param table owner of the result set
     * @param md    metadata about the result set
     */
    protected AbstractResultCursor(AbstractCloudAdapter table, ResultSetDescriptor md) {
        this.table = table;
        metadata = md;
    }

    /**
     * Prepare the data source and perform whatever operations are necessary before results
     * are available. The actual results will be retrieved through {@link #fetchRows}
     *
     * @throws SchemaException issue with the source data
     */
    public abstract void open()
        throws SchemaException;

    /**
     * Fill in the rows of a RowBatch to be passed on in the request. The rows should
     * be filled out based on the results of the last fetch operation.
     *
     * @param batch batch to fill with data
     * @throws SchemaException issue with the source data
     */
    public abstract void prepare(RowBatch batch)
        throws SchemaException;

    /**
     * Retrieve the rows from the result set and return them to the client.
     *
     * @param rowCapacity max number of rows to retrieve.
     * @param results     array to hold results
     * @return number of rows returned
     * @throws SchemaException issue with the source data
     */
    public abstract int fetchRows(int rowCapacity, ArrayList<Span> results)
        throws SchemaException;

    /**
     * Return the row count or rows affected from the last result, depending on the statement type.
     * Returns NONE if the statement does not count rows.
     *
     * @return row count or rows affected
     */
    public abstract int getRowCount();


    /**
     * Return a text description of the request that was executed.
     *
     * @return description of the request
     */
    public String describe() {
        // By default there is no description, so callers must allow null.
        return null;
    }

    /**
     * Returns true if no more data is available from this result set. This implementation simply checks the done field, but
     * sub-classes are free to override the behavior as needed.
     *
     * @return true if no more data is available, otherwise false
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Retrieve the current row from the result for a prepared statement
     *
     * @return current row
     */
    public Object[] getValues() {
        // By default there is no current row. Only cursors for prepared statements are expected to
        // override this.
        return null;
    }

    /**
     * Detailed data about the expected contents of the result set
     */
    public static class ResultSetDescriptor {

        /**
         * Entity containing the result set
         */
        public final EntityMetadata entity;

        /**
         * List of result columns
         */
        public final ColumnMetadata[] columns;

        /**
         * Key used for subselect, link or batch
         */
        public final KeyedMetadataMap key;

        /**
         * Column referenced by the key
         */
        public final ColumnMetadata parent;

        /**
         * Statement type that identifies the result set
         */
        public final int type;

        /**
         * Row limit imposed by the statement
         */
        public final int limit;

        /**
         * If true, the grouping fields on the result should be unique
         */
        public final boolean unique;

        /**
         * Maximum length of a generated key
         */
        public final int maxLength;

        /**
         * Position of a property that auto-creates results
         */
        public final int autoIncrementIndex;

        /**
         * Values are stored as given. The columns array is shared with the caller, not copied.
         */
        public ResultSetDescriptor(EntityMetadata entity, ColumnMetadata[] columns, KeyedMetadataMap key, ColumnMetadata parent, int type, int limit, boolean unique, int maxLength) {
            this.entity = entity;
            this.columns = columns;
            this.key = key;
            this.parent = parent;
            this.type = type;
            this.limit = limit;
            this.unique = unique;
            this.maxLength = maxLength;

            // -1 means no auto-increment column. It stays -1 when type is not 3 or when no column
            // qualifies.
            int autoIncrementIndex = -1;
            // only identity statements look for an auto-increment column
            if (type == 3) {
                // The first matching column wins. When type is 3, every entry in columns must be
                // non-null or this loop throws NullPointerException.
                for (int i = 0; i < columns.length; i ++) {
                    if (columns[i].isAutoIncrement()) {
                        autoIncrementIndex = i;
                        break;
                    }
                }
            }
            this.autoIncrementIndex = autoIncrementIndex;
        }
    }

}
