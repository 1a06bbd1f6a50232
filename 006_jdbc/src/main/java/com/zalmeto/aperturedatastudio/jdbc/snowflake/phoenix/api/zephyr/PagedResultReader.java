package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Page;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.RowWindow;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PageCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PagingParams;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ReadAheadTask;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.DateTimeText;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;

import java.util.logging.Level;

/**
 * The superclass has the same simple name, hence the fully qualified extends.
 */
public class PagedResultReader extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PagedResultReader
{
    @SuppressWarnings("unused") private static String footprint = "$Revision$";
    private AsyncLogger logBuilder = null;
    // @formatter:off

    private final PageCursor pageBuilder;

    /**
     * Marks the end of rows for the current request URL. The inherited exhausted flag only
     * controls parallel fetch.
     */
    private boolean exhausted2;
    private boolean rowDeleted;
    private long lastModified;
    /**
     * The original request. This contains the parallel arrays to map the data column array to result set indexes
     */
    protected final PageRequest request;
    /**
     * The set of meta data outputs for the columns in the request
     */
    protected ZephyrColumnDefinition[] fieldMetas;

    private Page currentPage;
    protected String[] currentRow;

    // @formatter:on

    /**
     * Creates a reader over the pages of the given request.
     *
     * @param context a current context for the request
     * @param query   the SQL query
     * @param request a parent PageRequest
     */
    public PagedResultReader(AbstractPhoenixSession context, QueryBlock query, PageRequest request)
    {
        super(query, context);
        this.request = request;
        // Starts true so that canParallelFetch can allow parallel reads. It becomes false once a
        // multi-page first page cancels the cursor.
        exhausted = true;

        RowWindow window = (RowWindow) query.getUserData();
        // With no RowWindow there is no row limit.
        rowLimit = window == null ? Integer.MAX_VALUE : window.getLimit();

        // Column definitions by query column index
        int columnCount = query.getColumnCount();
        fieldMetas = new ZephyrColumnDefinition[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            fieldMetas[i] = (ZephyrColumnDefinition) query.getColumn(i).getDefinition();
        }

        pageBuilder = new PageCursor(context, this, query, request);
        currentPage = null;

        // The logger is kept only if FINER is enabled at construction. While it is null, all row
        // and page logging is off.
        if (context.getLogBuilder().isLoggable(Level.FINER))
        {
            logBuilder = context.getLogBuilder();
        }

        if (logBuilder != null && logBuilder.isLoggable(Level.FINER) && !query.hasParent())
        {
            logResult();
        }

        // If the first page is delivered then the reader is opened
        currentPage = (Page) page();
        if (currentPage != null && currentPage.getPageCount() > 1)
        {
            // After the cancel, exhausted is false, so canParallelFetch returns false from then
            // on.
            pageBuilder.cancel();
            exhausted = false; // No parallel fetch after the cancel
        }

        // Starts at -1 so the first advanceRow moves to row 0.
        lastRowIndex = -1;
        rowsReturned = 0;
        currentRow = null;

        // A null first page closes the reader. An empty one leaves it open but exhausted, so read
        // can only continue with a later URL.
        if (currentPage == null)
        {
            // The access failed to return a page so abort
            exhausted2 = true;
            _closed = true;
        }
        else
        {
            exhausted2 = currentPage.getRowCount() == 0;
            _closed = false;
        }
    }

    /**
     * Verifies whether the request supports both paging and page length metadata to support parallel reads.
     *
     * @return true if parallel fetches can be used.
     */
    @Override protected boolean canParallelFetch()
    {
        if (!exhausted)
        {
            return false;
        }

        Table queryMeta = (Table) getQuery().getTableMetadata().getMetaObject();

        if (queryMeta.getIndexes().length == 0)
        {
            return false; // No route templates
        }

        PagingParams pageTypeFcn = queryMeta.getPagingParams();
        if (pageTypeFcn == PagingParams.NONE || pageTypeFcn == PagingParams.TOKEN)
        {
            return false; // No paging, or token paging
        }

        // Otherwise we are fine
        return true;
    }

    // @formatter:off
    @Override public Object getData(int columnIndex) throws PhoenixException
    {
        if (this.currentRow == null)
        {
            return null;
        }

        ZephyrColumnDefinition field = fieldMetas[columnIndex];

        // Map the result column to its position in the page row
        int current = request.getColumnIndex(columnIndex);
        // Excluded columns map to -1 and read as null.
        String value = current == -1 ? null : this.currentRow[current];

        // Empty strings read as SQL null.
        if (StringUtils.isEmpty(value))
        {
            return null;
        }

        if (field.isNativeFlag())
        { // The value is read relative to a base value from the same row
            // The value is resolved against the row id of the same row, which must convert to a
            // Long.
            ZephyrColumnDefinition lastDef = fieldMetas[request.getFirstIndex()];
            String lastValue = this.currentRow[request.getBeforeFirstIndex()];
            long last = (Long)lastDef.getTypeHandler().toObject((Object) lastValue, (NativeColumn) lastDef, context);

            return field.getTypeHandler().getLongValue(value, last, field, context);
        }

        if (field.isDeleteFlag())
        { // Also records whether the row is deleted
            Boolean del = (Boolean) field.getTypeHandler().toObject((Object) value, (NativeColumn) field, context);
            // A null conversion counts as not deleted.
            this.rowDeleted = Boolean.TRUE == del;
            return del;
        }
        if (field.isTimestamp())
        {
            // lastModified is set only for Long or LongSeconds results. Any other type leaves
            // the 0 set by advanceRow.
            Object timestamp = field.getTypeHandler().toObject((Object) value, (NativeColumn) field, context);

            if (timestamp instanceof Long) {
                this.lastModified = (long)timestamp;
            } else if (timestamp instanceof LongSeconds) {
                this.lastModified = DateTimeText.timestampToMillis((LongSeconds) timestamp);
            }

            return timestamp;
        }

        return field.getTypeHandler().toObject((Object) value, (NativeColumn) field, context);
    }

    /**
     * Reads the next row, moving on to the next page or the next request URL as needed.
     */
    @Override public boolean read() throws PhoenixException
    {
        while (true)
        {
            if (this.advanceRow())
            {
                // Counts rows across all request URLs, so rowLimit applies to the whole result.
                this.rowsReturned++;

                return true;
            }
            else if (this.request.next())
            {
                // Move on to the next request URL
                this.lastRowIndex = -1;
                this.exhausted2 = false;

                // Pass in the active row limit.
                this.pageBuilder.seek(0, rowLimit - rowsReturned);

                // This is the largest page count whose rows fit in an int. A page size of 1000
                // gives 2147483.
                this.resetLastPage(Integer.MAX_VALUE / getPageSize());
                this.currentPage = (Page)this.page();
                this.exhausted2 = this.currentPage == null;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Gets the next page within the current request.
     *
     * @return an asynchronous task to fetch the next block
     * @throws PhoenixException an error
     */
    @Override protected ReadAheadTask createPage() throws PhoenixException
    {
        return this.pageBuilder.nextPage(this.isFirstPage());
    }

    /**
     * Advances a row using the current page, fetching the next page when the current one is used up.
     *
     * @return true when a row is available
     * @throws PhoenixException an error
     */
    private boolean advanceRow() throws PhoenixException
    {
        // These flags are reset for every row and set again only when getData reads the delete
        // flag or timestamp column.
        this.rowDeleted = false;
        this.lastModified = 0;
        if (exhausted2 || rowsReturned >= this.rowLimit)
        {
            return false;
        }

        this.lastRowIndex++;
        if (this.lastRowIndex < this.currentPage.getRowCount())
        {
            // If there is data, move row pointer to next row
            this.currentRow = this.currentPage.getRow(this.lastRowIndex);
            if (logBuilder != null && logBuilder.isLoggable(Level.FINEST))
            {
                logRead();
            }
            return true;
        }
        else
        {
            // A page that received fewer rows than it asked for is the last one, so no further
            // page is fetched. For example, count 100 with 37 received stops after row 37.
            if (this.currentPage.getReceivedCount() < this.currentPage.count())
            {
                this.exhausted2 = true;
                this.currentRow = null;
                return false;
            }

            // The current page is used up, so read the next page
            if (logBuilder != null && logBuilder.isLoggable(Level.FINE))
            {
                logPageNext();
            }

            this.currentPage = (Page) this.page();

            // A null or empty page ends the current request URL. read then moves on to the next
            // URL, if any.
            if (this.currentPage == null || this.currentPage.getReceivedCount() == 0)
            {
                // No further rows
                this.exhausted2 = true;
                this.currentRow = null;
                return false;
            }
            else
            {
                // Start at the first row of the new page
                this.lastRowIndex = 0;
                this.currentRow = this.currentPage.getRow(this.lastRowIndex);
                return true;
            }
        }

    }

    @Override protected boolean useSkip()
    {
        return false;
    }

    @Override protected boolean useLimit()
    {
        return false;
    }

    /**
     * Closes the query reader.
     *
     * @throws PhoenixException an error on force close
     */
    @Override public void close() throws PhoenixException
    {
        _closed = true;
    }

    /**
     * Gets the deleted status for this record.
     *
     * @return true for deleted
     * @throws PhoenixException an error on state
     */
    @Override public boolean isRowDeleted() throws PhoenixException
    {
        return this.rowDeleted;
    }

    /**
     * Gets the last modified time for this record.
     *
     * @return the millisecond stamp of this resource
     */
    @Override public long getLastModifiedTime() throws PhoenixException
    {
        return this.lastModified;
    }

    /**
     * Gets the number of columns in this reader.
     *
     * @return the field count
     */
    @Override public int getFieldCount()
    {
        return fieldMetas.length;
    }

    /**
     * Gets the field meta data.
     *
     * @param ix the column to return the meta data for
     *
     * @return the NativeColumn Field for this slot
     */
    @Override public NativeColumn getMetaField(int ix)
    {
        return fieldMetas[ix];
    }

    /**
     * Logs the columns of the result.
     */
    private void logResult()
    {
        logBuilder.addText("RESULT(");
        logBuilder.addText(this.getMetaObject().getName());
        logBuilder.addText(':');

        for (int i = 0; i < fieldMetas.length; i++)
        {
            logBuilder.addText('|').addText(i).addText('=').addText(fieldMetas[i].getName()).addText('(').addText(fieldMetas[i].getNativeType()).addText(')');
        }
        logBuilder.addText(')');
        logBuilder.log(Level.FINER, "reader");
    }

    /**
     * Logs the values of the current row.
     */
    private void logRead()
    {
        logBuilder.addText("READ(");
        logBuilder.addText(this.getMetaObject().getName());
        logBuilder.addText(':');
        logBuilder.addText(this.rowsReturned);
        for (int i = 0; i < fieldMetas.length; i++)
        {
            logBuilder.addText('|').addText(i).addText('=');
            if (this.currentRow == null)
            {
                logBuilder.addText("<NULL>");
            }
            else
            {
                int current = request.getColumnIndex(i);
                String value = current == -1 ? null : this.currentRow[current];
                if (value == null)
                {
                    logBuilder.addText("null");
                }
                else
                {
                    logBuilder.addText(value);
                }
            }
        }
        logBuilder.addText(')');
        logBuilder.log(Level.FINER, "reader");
    }

    /**
     * Logs the move to the next page.
     */
    private void logPageNext()
    {
        logBuilder.startLogMessage();
        logBuilder.addText("PAGENEXT(");
        logBuilder.addText(this.getMetaObject().getName());
        logBuilder.addText(":");
        logBuilder.addText(this.pageBuilder.position());
        logBuilder.addText(")");
        logBuilder.log(Level.FINER, "reader");
    }
}
