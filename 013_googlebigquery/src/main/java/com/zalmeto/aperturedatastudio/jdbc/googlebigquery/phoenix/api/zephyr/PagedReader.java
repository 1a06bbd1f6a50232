/*
 * Reads the rows of a paged HTTP query as strings and converts them per column on request. The
 * constructor fetches the first page through a PageFetcher that shares the PagedQuery. read steps
 * row by row through pages via advanceRow. When the pages of one URL run out, read moves the
 * PagedQuery to its next URL and restarts fetching with a window limited to the rows still
 * allowed. getData maps a column to its value slot through the query and converts the value,
 * recording the delete flag and last-modified time that isRowDeleted and getLastModifiedTime
 * report.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.LimitSpec;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PageData;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.RowReader;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.Page;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PageFetcher;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PagingMode;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.TypeConverter;

import java.util.logging.Level;

/**
* Paged reader class.
* 
*/
public class PagedReader extends RowReader
  {
  private static String footprint = "$Revision$";

  private LogBuilder logBuilder = null;

  final private PageFetcher pageFetcher;
  final protected PagedQuery query;

  private boolean atLastPage;
  protected ColumnInfo[] fields;

  /**
   * Reset at the start of every advanceRow and set only when getData converts the delete-flag
   * column, so it reflects the current row only after that column is read.
   */
  private boolean rowDeleted;

  /**
   * Like rowDeleted, reset on every row and set only when getData converts the last-updated
   * column.
   */
  private long lastModifiedTime;

  private PageData currentPage;
  protected String[] currentRow;

  /**
  * Constructor for {@code PagedReader}.
  * 
  * @param config   the config
  * @param request  the request
  * @param readFile the paged query
  */
  public PagedReader(final ConnectionConfig config, final QueryRequest request, final PagedQuery readFile)
    {
    super(request, config);

    query = readFile;
    parallelFetchAllowed = true;
    final LimitSpec limit = (LimitSpec) request.getLimit();
    // With no limit the reader allows Integer.MAX_VALUE rows.
    maxRows = (limit == null) ? Integer.MAX_VALUE : limit.getLimit();

    // Read column meta into fields
    final int columnCount = request.getColumnCount();
    fields = new ColumnInfo[columnCount];
    for (int i = 0; i < columnCount; i++)
      fields[i] = (ColumnInfo) request.getColumn(i).getExtension();

    pageFetcher = new PageFetcher(config, this, request, readFile);

    currentPage = null;

    // logBuilder is kept only when FINER logging is on, so the later null checks skip all logging
    // otherwise.
    if (config.getLogBuilder().isLoggable(Level.FINER))
      logBuilder = config.getLogBuilder();

    if (logBuilder != null && logBuilder.isLoggable(Level.FINER) && !request.isInternal())
      logResult();

    // The first page is fetched here. A page count above one starts prefetching, and once paging
    // has started parallel fetch is turned off.
    currentPage = (PageData) page();
    if (currentPage != null && currentPage.getPageCount() > 1)
      {
      pageFetcher.prefetch();
      // once paging has been started then we can't parallel fetch
      parallelFetchAllowed = false;
      }
    rowIndex = -1;
    rowCount = 0;
    currentRow = null;
    // No first page leaves the reader closed and at its end; an empty first page leaves it open
    // but still at its end.
    if (currentPage == null)
      {
      atLastPage = true;
      _closed = true;
      }
    else
      {
      atLastPage = (currentPage.getRowCount() == 0);
      _closed = false;
      }
    }

  @Override
  protected boolean canParallelFetch()
    {
    // Parallel fetch needs three things: paging not yet started, at least one path, and a paging
    // mode other than NONE or TOKEN.
    if (!parallelFetchAllowed)
      return false;
    final ZephyrTableMeta meta = (ZephyrTableMeta) getQuery().getTableMeta().getMetaObject();
    final ZephyrPath[] paths = meta.getPaths();
    if (paths.length == 0)
      return false;
    final PagingMode mode = meta.getPagingMode();
    if (mode == PagingMode.NONE || mode == PagingMode.TOKEN)
      return false;
    return true;
    }

  @Override
  public Object getData(final int index) throws DriverException
    {
    // Returns null before the first row, after the end, for a column whose value slot is -1, and
    // for an empty string.
    if (currentRow == null)
      return null;
    final ColumnInfo column = fields[index];
    final int valueIndex = query.getValueIndex(index);
    final String value = valueIndex == -1 ? null : currentRow[valueIndex];
    if (StringUtils.isEmpty(value))
      return null;
    if (column.isLongValue())
      {
      // Long values are converted together with the row id of the same row, so the row id column
      // must be part of the request.
      final ColumnInfo rowIdField = fields[query.getRowidFieldIndex()];
      final String idValue = currentRow[query.getRowidValueIndex()];
      // Cast is to ensure correct accessor type is used
      final Long rowId = (Long) rowIdField.getAccessor().convert((Object) idValue, (MetaField) rowIdField, context);
      return column.getAccessor().convertWithRowId(value, rowId.longValue(), column, context);
      }
    if (column.isDeleteFlag())
      {
      final Boolean result = (Boolean) column.getAccessor().convert((Object) value, (MetaField) column, context);
      rowDeleted = (Boolean.TRUE == result);
      return result;
      }
    if (column.isLastUpdated())
      {
      final Object result = column.getAccessor().convert((Object) value, (MetaField) column, context);
      // A Long is taken as milliseconds directly and a TimeValue is converted to milliseconds; any
      // other result leaves lastModifiedTime at 0.
      if (result instanceof Long)
        lastModifiedTime = ((Long) result).longValue();
      else if (result instanceof TimeValue)
        lastModifiedTime = TypeConverter.toMillis((TimeValue) result);
      return result;
      }
    return column.getAccessor().convert((Object) value, (MetaField) column, context);
    }

  @Override
  public boolean read() throws DriverException
    {
    for (; ; )
      {
      // Try to read the next row from the current page.
      if (advanceRow())
        {
        rowCount++;
        return true;
        }
      // If there are no more rows to read and there are no more query pages to read then we are done
      if (!query.next())
        return false;
      // There is another query page to fetch so reset and reuse the Page Fetcher for each page fetch
      rowIndex = -1;
      atLastPage = false;
      // The new window starts at 0 and covers only the rows still allowed: with maxRows 500 after
      // 120 rows, the size is 380.
      pageFetcher.setWindow(0, maxRows - rowCount);
      resetLastPage(Integer.MAX_VALUE / getPageSize());
      currentPage = (PageData) page();
      // A missing or empty page marks this URL as done, so the loop goes on to try the next URL.
      atLastPage = (currentPage == null || currentPage.getRowCount() == 0);
      }
    }

  @Override
  protected Page createPage() throws DriverException
    {
    return pageFetcher.fetchPage(isFirstPage());
    }

  private boolean advanceRow() throws DriverException
    {
    // The per-row flags are reset before any return, so values from the previous row never carry
    // over.
    rowDeleted = false;
    lastModifiedTime = 0L;
    // Stops at the end of the data, or once maxRows rows have been returned.
    if (atLastPage || rowCount >= maxRows)
      {
      return false;
      }
    rowIndex++;
    // End of the current page
    if (rowIndex >= currentPage.getRowCount())
      {
      // A page shorter than requested means there are no more rows
      if (currentPage.getOffset() < currentPage.count())
        {
        atLastPage = true;
        currentRow = null;
        return false;
        }
      if (logBuilder != null && logBuilder.isLoggable(Level.FINE))
        logPageNext();
      // A null next page, or one with an offset of 0, means there are no further rows.
      currentPage = (PageData) page();
      if (currentPage == null || currentPage.getOffset() == 0)
        {
        atLastPage = true;
        currentRow = null;
        return false;
        }
      // The first row of a new page is returned directly, without a FINEST read log.
      rowIndex = 0;
      currentRow = currentPage.getRow(rowIndex);
      return true;
      }
    currentRow = currentPage.getRow(rowIndex);
    if (logBuilder != null && logBuilder.isLoggable(Level.FINEST))
      logRead();
    return true;
    }

  /**
   * Both useSkip and useLimit return false; this reader limits rows itself through maxRows in
   * advanceRow and the fetch window set in read.
   */
  @Override
  protected boolean useSkip()
    {
    return false;
    }

  @Override
  protected boolean useLimit()
    {
    return false;
    }

  /**
  * @{inheritDoc}
  */
  @Override
  public void close()
    throws DriverException
    {
    _closed = true;
    }

  /**
  * @{inheritDoc}
  */
  @Override
  public boolean isRowDeleted() throws DriverException
    {
    return rowDeleted;
    }

  /**
  * @{inheritDoc}
  */
  @Override
  public long getLastModifiedTime() throws DriverException
    {
    return lastModifiedTime;
    }

  @Override
  public int getFieldCount()
    {
    return fields.length;
    }

  /**
  * @{inheritDoc}
  */
  @Override
  public MetaField getMetaField(final int index)
    {
    return fields[index];
    }

  /**
   * Logs one RESULT entry listing each field's index, name and native type name: table t with
   * column id of type INTEGER gives 'RESULT(t:|0=id(INTEGER))'.
   */
  private void logResult()
    {
    logBuilder.addText("RESULT(");
    logBuilder.addText(getMetaObject().getName());
    logBuilder.addText(':');
    for (int i = 0; i < fields.length; i++)
      logBuilder.addText('|').addText(i).addText('=').addText(fields[i].getName())
        .addText('(')
        .addText(fields[i].getNativeTypeName()).addText(')');
    logBuilder.addText(')');
    logBuilder.log(Level.FINER, "reader");
    }

  /**
   * Logs the row count and each field's raw string. It writes '<NULL>' when no row is current and
   * 'null' when the slot is -1 or holds no value.
   */
  private void logRead()
    {
    logBuilder.addText("READ(");
    logBuilder.addText(getMetaObject().getName());
    logBuilder.addText(':');
    logBuilder.addText(rowCount);
    for (int i = 0; i < fields.length; i++)
      {
      logBuilder.addText('|').addText(i).addText('=');
      if (currentRow == null)
        logBuilder.addText("<NULL>");
      else
        {
        final int valueIndex = query.getValueIndex(i);
        final String value = valueIndex == -1 ? null : currentRow[valueIndex];
        if (value == null)
          logBuilder.addText("null");
        else
          logBuilder.addText(value);
        }

      }
    logBuilder.addText(')');
    logBuilder.log(Level.FINER, "reader");
    }

  private void logPageNext()
    {
    logBuilder.startLogMessage();
    logBuilder.addText("PAGENEXT(");
    logBuilder.addText(getMetaObject().getName());
    logBuilder.addText(":");
    logBuilder.addText(pageFetcher.position());
    logBuilder.addText(")");
    logBuilder.log(Level.FINER, "reader");
    }

  }
