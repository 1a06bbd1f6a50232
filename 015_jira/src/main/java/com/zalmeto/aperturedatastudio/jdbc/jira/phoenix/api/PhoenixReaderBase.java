package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.FetchTask;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataList;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataObject;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataRow;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.SimpleElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.InputSource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.MetaResult;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldPath;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ValueNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.util.Map;
import org.apache.http.Header;
import java.util.logging.Logger;

/**
 * A cursor that reads the rows of a result set page by page: a subclass parses the rows of a page
 * (readNativeRow) into the row createRow makes, and fetches the next page when one is done; a
 * column's value is read from the row at the column's path.
 */
public abstract class PhoenixReaderBase implements ResultCursor
{
    protected final LogBuilder logBuilder;
    /** The session the rows are read for. */
    protected final Request session;
    /** The result set whose requests produce the pages. */
    protected final AbstractResultSetBase resultSet;
    protected final QueryStatement resultStatement;
    /** The number of inputs given so far. */
    protected int inputCount;
    /** The readers of the child tables read with this one. */
    protected PhoenixReaderBase[] childReaders = new PhoenixReaderBase[0];
    protected boolean isChild;
    /** True when this reader fetches further pages itself. */
    protected boolean pagingEnabled;
    /** The quoted names of the paging members of a page (page size, start row, page index), or null. */
    protected String pageSizeKey;
    protected String startRowKey;
    protected String pageIndexKey;
    protected boolean _closed;
    /** The rows read so far, and the rows the query asks for. */
    protected int totalRows;
    protected int rowsWanted;
    /** The index of the row read last in the current page, -1 before the first. */
    protected int rowInPage = -1;
    /** The position of the page reader in the page text. */
    protected int lineNumber;
    protected int columnNumber;
    /** The rows a page holds. */
    protected Integer pageSize;
    /** The state of the page text buffer. */
    protected int bufferPosition;
    protected int bufferLength;
    protected boolean eegSplitLines;
    /** The position among buffered rows, and their number. */
    protected int cursor;
    protected int bufferedRowCount;
    /** The path of the rows below the page root, or null for the root itself. */
    protected FieldPath rootPath;
    private DataRow currentRow;
    private boolean pathsReady;

    protected PhoenixReaderBase(QueryStatement statement, Request session, AbstractResultSetBase resultSet)
    {
        this.session = session;
        this.resultSet = resultSet;
        this.resultStatement = statement;
        this.logBuilder = new LogBuilder(Logger.getLogger(getClass().getName()));
        Integer fetch = session.getOptions().getInteger("WSFetchSize");
        int tableFetch = statement.getTable() == null ? 0 : statement.getTable().getDefaultFetchSize();
        this.pageSize = fetch != null && fetch > 0 ? (tableFetch > 0 ? Math.min(fetch, tableFetch) : fetch) : (tableFetch > 0 ? tableFetch : Integer.MAX_VALUE);
        this.rowsWanted = statement.getPagination() instanceof OffsetLimit && ((OffsetLimit) statement.getPagination()).getLimit() >= 0
                ? ((OffsetLimit) statement.getPagination()).getLimit() : Integer.MAX_VALUE;
    }

    /** Reads the rows of the next input from here on. */
    public abstract void setInput(InputSource inputSource);

    /** Reads the next row of the pages; false when there are no more. */
    protected abstract boolean readNativeRow();

    /** True when the result set has a further page to fetch. */
    protected abstract boolean hasNextPage();

    /** The fetch of the next page, or null when there is none. */
    protected abstract FetchTask createNextFetchTask();

    /** The number of the page being read. */
    protected abstract int getCurrentPageNumber();

    /** Reads a named value of the input. */
    protected abstract DataElement readNamedDataElement();

    public QueryStatement getStatement()
    {
        return resultStatement;
    }

    public QueryMetadata getStatementMetadata()
    {
        return resultStatement.getTable();
    }

    /** The next page (a Pair), fetched with createNextFetchTask, or null when there is none. */
    protected Object fetchPage()
    {
        if (_closed)
            return null;
        FetchTask task = createNextFetchTask();
        if (task == null)
            return null;
        task.prepare();
        task.run();
        if (task.getError() != null)
        {
            if (task.getError() instanceof RuntimeException)
                throw (RuntimeException) task.getError();
            throw ApiException.wrap(null, task.getError(), 9900);
        }
        task.finish();
        rowInPage = -1;
        return task instanceof RowCursor.PageTask ? ((RowCursor.PageTask) task).getState() : null;
    }

    /** The result-set entry (request row) the next fetch pages from. */
    protected int getFetchPosition()
    {
        return resultSet.getRowIndex();
    }

    /** True when another page may be fetched: paging is on, a page is left, rows are still wanted and the last page was full (or, with no page size, not empty). */
    protected boolean canFetch()
    {
        return pagingEnabled && !_closed && hasNextPage() && totalRows < rowsWanted && rowInPage >= 0 && rowInPage + 1 >= getBatchSize();
    }

    protected void setRowLimit(int limit)
    {
        rowsWanted = limit;
    }

    /** How many rows a row of this reader can stand for with its child readers' rows: at least 1. */
    protected int getRowMultiplier()
    {
        return Math.max(1, childReaders.length);
    }

    /** Moves the request's page so that it starts at startRow. */
    protected void repositionPage(PageState request, int startRow)
    {
        if (request != null)
            request.setOffset(startRow);
    }

    /** The element for a column whose value the row lacks, from the values the result set's request used. */
    protected DataElement buildColumnValue(ColumnMetadata column, Map<ColumnMetadata, ?> values)
    {
        Object v = values.get(column);
        if (v instanceof FieldPath)
            v = ((FieldPath) v).getLeafName();
        else if (v instanceof Object[])
            v = ((Object[]) v).length == 0 ? null : ((Object[]) v)[0];
        return new SimpleElement(column.getName(), column.getDataType(), v);
    }

    /** A new row, which becomes the current row. */
    protected DataRow createRow()
    {
        currentRow = new DataObject("");
        return currentRow;
    }

    /** Reads the next named field of the current row. */
    protected DataElement readField()
    {
        return readNamedDataElement();
    }

    /** The root object of the page as the current row holds it. */
    protected DataElement getPageRoot()
    {
        return currentRow instanceof DataElement ? (DataElement) currentRow : new DataObject("");
    }

    public Header getResponseHeader(String name)
    {
        return null;
    }

    /** True when pages are read one after the other (not addressed by offset). */
    protected boolean isSequentialPaging()
    {
        return true;
    }

    /** True when rows are read from the page text as it streams. */
    protected boolean isStreamingReader()
    {
        return false;
    }

    public int getCursor()
    {
        return cursor;
    }

    public void setCursor(int cursor)
    {
        this.cursor = cursor;
    }

    public boolean hasBufferedRows()
    {
        return bufferedRowCount > 0;
    }

    /** True when the result set has further entries to read. */
    public boolean hasMoreResults()
    {
        return false;
    }

    /** The path of a column's value in a row. */
    protected FieldPath getColumnPath(ColumnMetadata column)
    {
        return column.getPath();
    }

    /** Works out the column paths from the first row; the base reads each column at its own path. */
    protected void initializePathCache()
    {
    }

    // ---- ResultCursor ----

    @Override
    public boolean next()
    {
        if (_closed || totalRows >= rowsWanted || !readNativeRow())
            return false;
        totalRows++;
        if (!pathsReady)
        {
            pathsReady = true;
            initializePathCache();
        }
        return true;
    }

    @Override
    public void close()
    {
        _closed = true;
        for (PhoenixReaderBase child : childReaders)
            if (child != null)
                child.close();
    }

    @Override
    public boolean isClosed()
    {
        return _closed;
    }

    /** True when the reader is done without having read a row. */
    @Override
    public boolean isEmpty()
    {
        return totalRows == 0 && _closed;
    }

    @Override
    public long getRowNumber()
    {
        return totalRows;
    }

    @Override
    public int getFieldCount()
    {
        return resultStatement.getColumnCount();
    }

    @Override
    public int getBatchSize()
    {
        return pageSize == null || pageSize == Integer.MAX_VALUE ? 0 : pageSize;
    }

    /** A reader of a query takes no parameters. */
    @Override
    public int getParameterCount()
    {
        return 0;
    }

    /** The reader of child table id. */
    @Override
    public ResultCursor getCursor(int id)
    {
        return childReaders[id];
    }

    /** A reader of a query has no meta results (they belong to metadata calls). */
    @Override
    public MetaResult getMetaResult(int id)
    {
        return null;
    }

    @Override
    public ColumnMeta getColumnMeta(int columnIndex)
    {
        return resultStatement.getColumn(columnIndex);
    }

    @Override
    public ResultMetadata getResultMeta()
    {
        return resultStatement;
    }

    /** The value of the column in the current row: a scalar's value, a list's or object's JSON text, or null. */
    @Override
    public Object getObject(int columnIndex)
    {
        if (currentRow == null)
            return null;
        FieldPath path = getColumnPath(resultStatement.getColumnMetadata(columnIndex));
        DataElement e = null;
        Object node = currentRow;
        for (int i = 0; i < path.size() && node != null; i++)
        {
            String s = path.get(i);
            if ("*".equals(s))
                break;
            if (node instanceof DataRow)
                e = ((DataRow) node).getElement(s);
            else if (node instanceof DataList && s.matches("[0-9]+") && Integer.parseInt(s) < ((DataList) node).size())
                e = ((DataList) node).get(Integer.parseInt(s));
            else
                e = null;
            node = e;
        }
        if (e == null)
            return null;
        if (e instanceof SimpleElement)
            return ((SimpleElement) e).getValue();
        StringBuilder sb = new StringBuilder();
        e.appendJson(sb);
        return sb.toString();
    }

    @Override
    public Object getTypedValue(int columnIndex, DataType type)
    {
        return ValueNode.convert(getObject(columnIndex), type);
    }
}
