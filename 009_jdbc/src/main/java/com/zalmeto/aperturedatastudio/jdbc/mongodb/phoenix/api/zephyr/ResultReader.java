/*
 * Reads rows for one select page by page through a PagingCursor, walking in turn each URI the
 * SearchQuery produced. The constructor fetches the first page at once. read then steps through
 * rows with advanceRow, and when the current URI runs dry it moves query3 to its next URI and
 * restarts paging with the remaining row budget. getData converts raw strings per column using the
 * field positions SearchQuery computed, and records delete-flag and last-updated values for the
 * current row.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.SkipLimit;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingMode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ReadAheadTask;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DateTimeUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;

import java.util.logging.Level;

public class ResultReader extends PagedResultReader {
    private static String footprint = "$Revision$";
    
    private LogBuilder   logBuilder = null;
    private final PagingCursor pageFactory;
    private boolean      exhausted;
    private boolean      rowDeleted;
    private long         lastModified;
    
    protected final SearchQuery query3;
    protected ZephyrColumn[] columns;
    private QueryResult  currentPage2;
    
    /**
     * Raw field strings of the current row, indexed by field position rather than by column. It is
     * null before the first row and after exhaustion.
     */
    protected String[]   currentRow;
    
    public ResultReader(RestSession cnn, NestedSelect select, SearchQuery stmt) {
        super(select, cnn);
        
        query3 = stmt;
        this.finished = true;
        SkipLimit options = (SkipLimit)select.getUserData();
        rowLimit = options == null ? Integer.MAX_VALUE : options.getLimit();
        int cnt = select.getColumnCount();
        columns = new ZephyrColumn[cnt];
        for (int i = 0; i < cnt; i++) {
            columns[i] = (ZephyrColumn)select.getColumn(i).getColumn();
        }
        
        pageFactory = new PagingCursor(cnn, this, select, stmt);
        currentPage2 = null;
        
        if (cnn.getLogBuilder().isLoggable(Level.FINER)) {
            logBuilder = cnn.getLogBuilder();
        }

        if (logBuilder != null && logBuilder.isLoggable(java.util.logging.Level.FINER)) {
            if (!select.hasParent()) {
                logHeader();
            }
        }
        
        // The first page is fetched eagerly. A first page whose max row count exceeds 1 cancels
        // the cursor and clears finished, which makes canParallelFetch return false.
        currentPage2 = (QueryResult)page();
        if (currentPage2 != null && currentPage2.getMaxRowCount() > 1) {
            pageFactory.cancel();
            finished = false;
        }
        // currentPage is the row index within currentPage2, and -1 makes the first advanceRow land
        // on row 0.
        currentPage = -1;
        rowsRead = 0;
        
        currentRow = null;
        if (currentPage2 == null) {
            exhausted = true;
            _closed = true;
        } else {
            exhausted = currentPage2.getRowCount() == 0;
            _closed = false;
        }
    }
    
    /**
     * Parallel fetching needs a first page that left finished set, at least one path on the
     * metadata, and a paging mode other than NONE or TOKEN.
     */
    @Override
    protected boolean canParallelFetch() {
        if (!finished) {
            return false;
        }
        
        ZephyrNativeMetaObject nm = (ZephyrNativeMetaObject)getQuery().getTableMetadata().getMetaObject();
        if (nm.getPaths().length == 0) {
            return false;
        }
        
        PagingMode imode = nm.getPagingMode();
        if (imode == PagingMode.NONE || imode == PagingMode.TOKEN) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public Object getData(int column) throws PhoenixException {
        if (currentRow == null) {
            return null;
        }
        
        ZephyrColumn meta = columns[column];
        int width = query3.getColumnWidth(column);
        // A width of -1 marks a field dropped by SearchQuery.excludeField and reads as null, as
        // does an empty string.
        String value = width == -1 ? null : currentRow[width];
        if (StringUtils.isEmptyString(value)) {
            return null;
        }
        
        // Nanosecond columns need a base in milliseconds. It is taken by converting the raw row
        // text at the key index with the column found at the value index.
        if (meta.hasNanosValue()) {
            ZephyrColumn parent = columns[query3.getValueIndex()];
            String token = currentRow[query3.getKeyIndex()];
            Long millis = (Long)parent.getConverter().toJava(token, parent, context);
            return meta.getConverter().getLongValue(value, millis.longValue(), meta, context);
        }
        
        if (meta.isDeleteFlag()) {
            // The flag is kept for isRowDeleted, and only a Boolean TRUE marks the row as deleted.
            Boolean val = (Boolean)meta.getConverter().toJava(value, meta, context);
        	rowDeleted = Boolean.TRUE == val;
            return val;
        }
        
        if (meta.isLastUpdated()) {
            // The converted value is returned unchanged, but lastModified takes milliseconds from
            // either a Long or a LongValue; any other type leaves it at 0.
            Object tmp = meta.getConverter().toJava(value, meta, context);
            if (tmp instanceof Long) {
                lastModified = ((Long)tmp).longValue();
            } else if (tmp instanceof LongValue) {
                lastModified = DateTimeUtil.dateToMillis((LongValue)tmp);
            }
            return tmp;
        }
        
        return meta.getConverter().toJava(value, meta, context);
    }
    
    @Override
    public boolean read() throws PhoenixException {
        // Loops because a new URI can yield no rows. Each pass either returns a row or moves to
        // the next URI, until SearchQuery.next reports none left.
        for (;;) {
            if (advanceRow()) {
                rowsRead++;
                return true;
            }
            
            if (!query3.next()) {
                return false;
            }
            
            currentPage = -1;
            exhausted = false;
            // The window shrinks to what the limit still allows: with rowLimit 100 and 40 rows
            // read, the next URI is paged with window (0, 60).
            pageFactory.setWindow(0, rowLimit - rowsRead);
            resetLastPage(Integer.MAX_VALUE / getPageSize());
            currentPage2 = (QueryResult)page();
            exhausted = currentPage2 == null;
        }
    }
    
    @Override
    protected ReadAheadTask createPage() throws PhoenixException {
        return pageFactory.nextPage(isFirstPage());
    }
    
    /**
     * Clears per-row state first, because getData sets rowDeleted and lastModified only when the
     * matching column is read.
     */
    private boolean advanceRow() throws PhoenixException {
        rowDeleted = false;
        lastModified = 0;
        
        // rowLimit applies across all URIs, since rowsRead is not reset when read moves to the
        // next one.
        if (exhausted || rowsRead >= rowLimit) {
            return false;
        }
        
        currentPage++;
        if (currentPage >= currentPage2.getRowCount()) {
            // A page that returned fewer rows than its limit is the last one, so no further
            // request is sent. A limit of 50 with 37 rows ends here, while 50 of 50 fetches
            // another page.
            if (currentPage2.getIteratedCount() < currentPage2.getLimit()) {
                exhausted = true;
                currentRow = null;
                return false;
            }
            
            if (logBuilder != null && logBuilder.isLoggable(java.util.logging.Level.FINE)) {
                logPageNext();
            }
            currentPage2 = (QueryResult)page();
            // A missing or empty next page ends the current URI.
            if (currentPage2 == null || currentPage2.getIteratedCount() == 0) {
                exhausted = true;
                currentRow = null;
                return false;
            }
            currentPage = 0;
            currentRow = currentPage2.getRow(currentPage);
            return true;
        }
        
        currentRow = currentPage2.getRow(currentPage);
        if (logBuilder != null && logBuilder.isLoggable(java.util.logging.Level.FINEST)) {
            logRead();
        }
        
        return true;
    }

    /**
     * Skip and limit are not reported as used. The row limit is applied in advanceRow and through
     * the cursor window set in read.
     */
    @Override
    protected boolean useSkip() {
        return false;
    }

    @Override
    protected boolean useLimit() {
        return false;
    }
    
    @Override
    public void close() throws PhoenixException {
        _closed = true;
    }
    
    @Override
    public boolean isRowDeleted() throws PhoenixException {
        return rowDeleted;
    }

    @Override
    public long getLastModifiedTime() throws PhoenixException {
        return lastModified;
    }
    
    @Override
    public int getFieldCount() {
        return columns.length;
    }
    
    @Override
    public NativeMetaField getMetaField(int column) {
        return columns[column];
    }
    
    /**
     * Writes one line such as RESULT(name:|0=id(int)|1=title(string)), listing each column's
     * position, name and native type. The constructor calls it only for a top-level select.
     */
    private void logHeader() {
        logBuilder.addText("RESULT(");
        logBuilder.addText(getMetaObject().getName());
        logBuilder.addText(':');
        for (int i = 0; i < columns.length; i++) {
            logBuilder.addText('|').addText(i).addText('=');
            logBuilder.addText(columns[i].getName());
            logBuilder.addText('(').addText(columns[i].getNativeTypeName()).addText(')');
        }
        logBuilder.addText(')');
        logBuilder.log(java.util.logging.Level.FINER, "reader");
    }
    
    /**
     * Logs the running row count and each field's raw text, writing <NULL> when there is no row
     * and null for excluded or empty fields.
     */
    private void logRead() {
        logBuilder.addText("READ(");
        logBuilder.addText(getMetaObject().getName());
        logBuilder.addText(':');
        logBuilder.addText(rowsRead);
        for (int i = 0; i < columns.length; i++) {
            logBuilder.addText('|').addText(i).addText('=');
            if (currentRow == null) {
                logBuilder.addText("<NULL>");
            } else {
                int width = query3.getColumnWidth(i);
                String value = width == -1 ? null : currentRow[width];
                if (value == null) {
                    logBuilder.addText("null");
                } else {
                    logBuilder.addText(value);
                }
            }
        }
        logBuilder.addText(')');
        logBuilder.log(java.util.logging.Level.FINER, "reader");
    }

    private void logPageNext() {
        logBuilder.startLogMessage();
        logBuilder.addText("PAGENEXT(");
        logBuilder.addText(getMetaObject().getName());
        logBuilder.addText(":");
        logBuilder.addText(pageFactory.getOffset());
        logBuilder.addText(")");
        logBuilder.log(java.util.logging.Level.FINER, "reader");
    }
}
