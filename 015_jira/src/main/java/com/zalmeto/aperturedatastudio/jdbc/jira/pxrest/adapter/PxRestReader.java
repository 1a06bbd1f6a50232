package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import org.apache.http.Header;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Pair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.PhoenixJsonReader;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.FetchTask;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PagingMode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResultData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.ArrayElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataPage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataRow;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.ObjectElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.SimpleElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.CompositeFieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldPath;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.NumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Streaming reader over paged JSON responses. Each row is one JSON object, or one value of the
 * single list field, read in place from the current page's content.
 */
public class PxRestReader extends PhoenixJsonReader {

   protected boolean atRowStart = true;
   private boolean noMoreRows = false;
   private boolean queryCompleted;
   protected Pair currentPage;
   protected String[] headerValues;
   protected RestPaging pagingInfo;
   protected final RowCursor rowCursor;
   private String basePath;
   private StringBuilder lineBuffer = new StringBuilder();
   private JsonPathScanner fileParser;
   private boolean rootIsObject;
   protected boolean inArray;
   private FieldNode singleField;
   
   /**
    * Creates a child reader that shares the parent's result set.
    */
   private PxRestReader(QueryStatement statement, PxRestSession session, PxRestReader parent) {
      // A child reader shares the parent's result set, and paging is disabled so only the
      // top-level reader fetches pages.
      super(statement, session, parent.resultSet);
      childReaders = new PxRestReader[getStatement().getChildCount()];
      isChild = true;
      pagingEnabled = false;
      rowCursor = new RowCursor(session, this, statement, resultSet);
      for (int i = 0; i < childReaders.length; i++) {
         childReaders[i] = new PxRestReader(getStatement().getChild(i), session, parent);
      }
   }
   
   
   public PxRestReader(QueryStatement statement, PxRestSession session, RestResultSet rs) {
      super(statement, session, rs);
      lenient = true; 
      fileParser = new JsonPathScanner();
      // The single-field mode is used only when the table has exactly one field and it is a list
      // of simple values or of lists. Rows are then read without surrounding braces.
      if (statement.getQuery().getTable().getFieldCount() == 1) {
         FieldNode field = statement.getQuery().getTable().getField(0);
         if (field.isComplex() && isListField((CompositeFieldNode) field)) {
            singleField = field;
         }
      }
      pagingInfo = (RestPaging) rs.getRestTable().getPaging();
      if (pagingInfo == null) {
         pagingInfo = ((MetaDatabase) session.getMetaMap().getDatabase()).getPagingInfo();
      }

      String path = rs.getDataPath();
      // The data path is normalized: null, empty or "/" becomes null, "." is kept, and any other
      // value gets one leading slash and no outer slashes. For example "data/items/" becomes
      // "/data/items".
      if (path == null || path.isEmpty() || "/".equals(path)) {
         basePath = null;
      } else if (".".equals(path)) {
         basePath = ".";
      } else {
         basePath = '/' + StringUtils.strip(path, '/');
      }
      pagingEnabled = true; // indicate that paging can be used
      // The paging keys are stored with their quotes so they match JSON keys as they appear in the
      // text.
      if (pagingInfo != null && pagingInfo.getPageSizeElement() != null && pagingInfo.getPagingMode() != PagingMode.NONE) {
         pageSizeKey = '"' + pagingInfo.getPageSizeElement() + '"';
      }
      if (pagingInfo != null && pagingInfo.getRowOffsetParameter() != null) {
         startRowKey = '"' + pagingInfo.getRowOffsetParameter() + '"';
      }
      if (pagingInfo != null && pagingInfo.getPageNumberParameter() != null) {
         pageIndexKey = '"' + pagingInfo.getPageNumberParameter() + '"';
      }
      // The row cursor is created after the paging info has been determined.
      rowCursor = new RowCursor(session, this, statement, rs);
      session.getClient();
      currentPage = (Pair) fetchPage();
      headerValues = null;
      // With no page, the reader starts closed. A page with null content marks the query complete
      // but leaves the reader open.
      if (currentPage == null) {
         queryCompleted = true;
         _closed = true;
      } else {
         queryCompleted = currentPage.getContent() == null;
         _closed = false;
      }
      // A chunked table changes how end of input, commas and '{' are treated between rows.
      rootIsObject = ((JsonTable) getStatementMetadata()).isChunked();

      childReaders = new PxRestReader[getStatement().getChildCount()];
      for (int i = 0; i < childReaders.length; i++) {
         childReaders[i] = new PxRestReader(getStatement().getChild(i), (PxRestSession) this.session, this);
      }
      // Only one data page is created per session, on the first reader that finds none.
      if (session.getUseDataPage() && session.getDataPage() == null) {
         DataPage dataPage = new DataPage();
         dataPage.initialize(statement.getQuery());
         session.setDataPage(dataPage);
      }
   }

   protected boolean isListField(CompositeFieldNode column) {
      return column.getFieldType() == ColumnType.LIST && (column.getSubField(0).isSimple() ||
              ((CompositeFieldNode) column.getSubField(0)).getFieldType() == ColumnType.LIST);
   }

   @Override
   protected boolean hasNextPage() {
      if (!pagingEnabled) return false;
      // A page that came back without content ends the entry, as it ends the query in the constructor.
      if (currentPage != null && currentPage.getContent() == null) return false;

      // The reader's paging: the table's, else the configuration-wide one; neither means no paging.
      PagingMode pagingType = pagingInfo == null ? PagingMode.NONE : pagingInfo.getPagingMode();
      // Token paging never reports a further page from here, even if the result set has more
      // entries.
      if (pagingType == PagingMode.NEXT_PAGE) return false;

      if (resultSet.hasNext()) return true;

      // Otherwise another page is only expected when some form of paging is configured.
      return pagingType != PagingMode.NONE;
   }

   @Override
   protected FetchTask createNextFetchTask() {
      // A page marked unavailable, for example when the data path was not found, stops further
      // fetch tasks.
      if (pageAvailable != null && pageAvailable == false) {
         return null;
      }
      return rowCursor.createFetchTask(getFetchPosition());
   }

   @Override
   public Header getResponseHeader(String name) {

      return currentPage == null ? null : currentPage.getHeader(name);
   }

   @Override
   protected boolean isSequentialPaging() {
      return !isOffsetPaging();
   }

   protected boolean isOffsetPaging() {
      PaginationConfig pf = ((JsonTable) getStatement().getQuery().getTable()).getPaging();
      if (pf == null) {
         return pagingInfo != null && pagingInfo.getPagingMode() == PagingMode.ROW_OFFSET;
      }
      return pf.getPagingMode() == PagingMode.ROW_OFFSET;
   }

   @Override
   protected boolean isStreamingReader() {
      return true;
   }

   RestPaging getPagingInfo() {
      return pagingInfo;
   }

   String getBasePath() {
      return basePath;
   }

   /**
    * 1 when the rows are the root objects of a chunked response, so the scanner takes the first
    * bracket as the start of the results; 0 otherwise.
    */
   int getResultsMode() {
      return rootIsObject ? 1 : 0;
   }
   
   boolean isIdentity() {
      return resultSet.wasNull();
   }

   @Override
   protected boolean readNativeRow() {
      if (logBuilder.isFinerLoggable()) {
         logBuilder.startLogMessage().addLogPair("queryCompleted", queryCompleted).addLogPair("totalRows", totalRows)
         .addLogPair("rowsWanted", rowsWanted).addLogPair("rowInPage", rowInPage).addLogPair("line", lineNumber).addLogPair("column", columnNumber).log(
               Level.FINER, "readNativeRow");
      }
      // Once more rows were read than wanted, reading stops and read-ahead is suppressed.
      if (totalRows > rowsWanted) {
         queryCompleted = true; // should help prevent any readahead on close
         return false;
      }
      do {
         boolean rowFound = tryReadRow();
         if (rowFound) {
            rowInPage++;
            // The next-row marker is one past the row just read.
            currentPage.setNextRow(rowInPage + 1); // points to the next row after this one
            return true;
         }
         // otherwise, we're on the last row; validate the page on that assumption
         int rowsRead = rowInPage + 1;
         // rowInPage + 1 is taken as the number of rows read. With a page size of 100 and
         // rowInPage 41, 42 < 100, so the query is complete unless getName() is set.
         queryCompleted = rowsRead < pageSize.intValue() && resultSet.getName() == null;
         // Reaching the web service call limit ends the read even if more pages are expected.
         if (session.checkWebServiceCallLimit()){
            queryCompleted = true;
            return false;
         }
         if (!queryCompleted) {
            noMoreRows = false;
            if (resultSet.wasNull()) {
               // an identity result reads no further page here
            } else {
               currentPage = (Pair) fetchPage();
               if (currentPage != null) {
                  rowFound = tryReadRow();
               }
               if (rowFound) {
                  rowInPage++;
                  currentPage.setNextRow(rowInPage + 1); // see the comment above
                  return true;
               }
            }
         }
         if(reader != null){
            closeReader();
         }
         if (!canFetch()) {
            // When no further fetch is possible, the result set moves to its next entry and the
            // row position starts over.
            if (!((RestResultSet) resultSet).next()) {
               return false;  // no more pages; done!
            } else {
               rowCursor.reset();
               // The limit is divided by the row multiplier so limit times multiplier stays within
               // int range. For example, a multiplier of 4 gives 536870911.
               setRowLimit(Integer.MAX_VALUE / getRowMultiplier());
            }
            currentPage = null;
         }
         // A null page restarts the cursor at the beginning, while an existing page advances from
         // its page number. Both ask only for the rows still wanted.
         if (currentPage == null) {
            rowCursor.restart(0, rowsWanted - totalRows);
         } else {
            rowCursor.advance(0, rowsWanted - totalRows, currentPage.getPageNumber());
         }
         currentPage = (Pair) fetchPage();
         // This is reset because closeReader sets it and would otherwise block the new page.
         noMoreRows = false;
      } while (true);
   }

   /** 
    * Reads the next row of the current page, opening the page content first if needed.
    * 
    * @return <code>true</code> iff a row was read from the page.
    */
   protected boolean tryReadRow() {
      if (logBuilder.isFinerLoggable()) {
         logBuilder.startLogMessage().addLogPair("positionedOnStartOfRow", atRowStart).addLogPair("noMoreRows",
               noMoreRows).addLogPair("identity", resultSet.wasNull()).addLogPair("line", lineNumber).addLogPair("column", columnNumber).log(
               Level.FINER, "readNativeRowImpl");
      }
      // Set by closeReader, so this returns false until readNativeRow fetches a new page.
      if (noMoreRows) {
         return false;
      }
      if (isChild) {
      }
      if (reader != null) {
         if (!advanceToNextRow()) {
            return false;
         }
      }
      if (reader == null && !openFile()) {
         return false;
      }
      if (atRowStart) {
         readRow();
         return true;
      }
      return false;
   }
   
   /**
    * Opens a reader on the content of the current page and positions it at the first row.
    *
    * @return <code>true</code> if the content was found and opened, <code>false</code> otherwise.
    */
   protected boolean openFile() {
      if (logBuilder.isFinerLoggable()) {
         logBuilder.startLogMessage().log(Level.FINER, "openFile");
      }
      lineBuffer.setLength(0);
      if (currentPage == null) {
         return false;
      }
      ResultData cont = currentPage.getContent();
      if (cont == null) {
         return false;
      }

      if (logBuilder.isFinerLoggable()) {
         logBuilder.startLogMessage().addText(StringUtils.removeChars(cont.toString(), "\t\n\r")).log(
               Level.FINER, "openFile");
      }
      int[] newPosition;
      try {
         // The returned positions hold line, column and byte offset in slots 0 to 2. Slot 3 holds
         // the character at the located start, or -1 when the path was not found.
         newPosition = fileParser.scanPage(this, cont, lineBuffer, currentPage.first());
      } catch (IOException ex) {
         throw ApiException.wrap(ex);
      }
      if (newPosition[3] == -1) {
         // Marking the page unavailable makes createNextFetchTask return null. For a root or "."
         // path, reading still continues from the page start.
         setPageAvailable(false);
         if (basePath != null && !".".equals(basePath) && !"/".equals(basePath)) {
            // the configured path was not found in the page
            return false;
         } 
      }
      // a single list field keeps an array that was already detected
      if (singleField == null || newPosition[3] != '[') {
         inArray = newPosition[3] == '[';
      }
      boolean positionChanged = false;
      // Paging adjustments apply only on the first page. A different count from the response
      // shrinks the page size. For example, size 100 and a count of 50 removes 50 expected rows
      // and sets the size to 50.
      if (pageSizeKey != null && currentPage.first()) {
         int headerValue = skipCount;
         if (headerValue > 0 && headerValue != pageSize.intValue()) {
            rowCursor.adjustRowCount(-(pageSize.intValue() - headerValue));
            pageSize = headerValue;
            positionChanged = true;
         }
      }
      // -1 means no start row is pending.
      if (startRowKey != null && currentPage.first() && pendingStartRow >= 0) {
         positionChanged = true;
         rowCursor.setStartRow(pendingStartRow);

      }
      if (pageIndexKey != null && currentPage.first() && pendingLimit >= 0) {
         positionChanged = true;
         // The page index is turned into a start row. For example, index 3 with size 50 gives row
         // 150. The index is then cleared so it applies once.
         pendingStartRow = pendingLimit * pageSize.intValue();
         pendingLimit = -1;
         rowCursor.setStartRow(pendingStartRow);
      }
      if (positionChanged) {
         // the row cursor was moved, so the page position is updated to match
         repositionPage(rowCursor.getCurrentRequest(), pendingStartRow);
      }
      
      reader = new BufferedReader(new InputStreamReader(cont, StringUtils.CHARSET));
      // The reader's position counters must match the position the parser located, because later
      // path searches continue from them.
      lineNumber = newPosition[0];
      columnNumber = newPosition[1];
      _offset = newPosition[2];
      bufferPosition = 0;
      bufferLength = 0;
      eegSplitLines = false;
      // position reader at specified start position
      atRowStart = true;
      // After the opening '[', whitespace is skipped. A ']' means an empty array, so the next
      // matching array under the path is searched. '[' or '{' is pushed back so the row parser
      // sees it.
      if (inArray) {
         expect('[');
         while (true) {
            int ch = readRawChar(false);
            switch (ch) {
               case -1:
                  closeReader();
                  return false;

               case ' ':
               case '\t':
               case '\n':
               case '\r':
                  continue;
               case ']':
                  int nextBytePosition = findNextPathEntry();
                  if (nextBytePosition == -1) {
                     // no more entries
                     closeReader();
                     return false;
                  } else if (nextBytePosition == '[') {
                     // next array is found... peek at next token.
                     // if ']' go back to start and loop
                     // if not, go back to '[' position and iterate
                     int peek = readRawChar(false);
                     unread();
                     if (peek == ']') {
                        continue;
                     }
                  }
                  // process next array
                  return true;
               case '[':
               case '{':
                  unread();
                  break;
               default:
                  fail(9949, "{", Character.toString((char) ch));
                  continue;
            }
            break;
         }
      }
      return true;
   }
   
   /**
    * Move the reader the next path specified, if one exists.
    * @return <code>-1</code> if no additional array exists.
    */
   private int findNextPathEntry() {
      // Only base paths with at least two slashes are searched for further arrays. For example,
      // "/data/items" searches again under "/data/", while "/items" returns -1.
      int firstPosition = basePath == null ? -1 : basePath.indexOf('/');
      int secondPosition = firstPosition == -1 ? -1 : basePath.lastIndexOf('/');
      int pathPositioner = -1;
      //check for additional path entry input arrays.
      if ( firstPosition != -1 && firstPosition != secondPosition ) {
         // find parent
         try {
            String path = basePath.substring(0, secondPosition+1);
            // On success, the reader position counters move to the next matching entry, and its
            // first character is returned.
            int[] pathPositions = fileParser.seekPath(path, lineBuffer, basePath, lineNumber, columnNumber, _offset, reader);
            if ( pathPositions[3] != -1) {
               lineNumber = pathPositions[0];
               columnNumber = pathPositions[1];
               _offset = pathPositions[2];
               pathPositioner = pathPositions[3];
            }
         } catch (IOException ex) {
             throw ApiException.wrap(ex);
         }
      }
      return pathPositioner;
   }

   protected void closeReader() {
      // Sets noMoreRows so tryReadRow reports no rows until a new page is opened.
      noMoreRows = true;
      atRowStart = false;
      StringUtils.closeQuietly(reader);
      reader = null;    // nullifying so new read can be initiated.
      
   }

   /**
    * Assuming the reader is positioned at the start of a row, read it as a JSON object and
    * add it to the session's data page, if there is one.
    */
   private void readRow() {
      if (logBuilder.isFinerLoggable()) {
         logBuilder.startLogMessage().addLogPair("positionedOnStartOfRow", atRowStart).addLogPair("noMoreRows",
               noMoreRows).addLogPair("line", lineNumber).addLogPair("column", columnNumber).log(Level.FINER, "readRow");
      }

      DataRow row = readObject();
      DataPage dataPage = session.getDataPage();
      if (dataPage != null) {
         if (resultSet != null) {
            Map<ColumnMetadata, Object> dataPath = resultSet.getRowValues(getCurrentPageNumber());
            if (dataPath != null && !dataPath.isEmpty()) {
               for (ColumnMetadata column : dataPath.keySet()) {
                  // Columns the row itself lacks are filled from the result set's row values for
                  // the current page. This happens only when a data page is being collected.
                  if (row.getElement(column.getName()) == null) {
                     // add the value of a column that the row itself does not contain
                     row.addElement(buildColumnValue(column, dataPath));
                  }
                  
                  
               }
            }
         }
         dataPage.addRow(session, resultStatement.getQuery(), row);
      }

      // Cleared so the next call first moves past the separator to the following row.
      atRowStart = false;
   }

   /** 
    * Parses the text at the current stream position as a JSON object, or as the value of the
    * single list field.
    * @return The row that was parsed.
    */
   protected DataRow readObject() {
      DataRow node = null;
      if ( singleField == null ) {
         expect('{');
      }
      node = createRow();
      // In single-field mode no braces are expected, and the loop reads exactly one element named
      // after the field.
      if (!accept('}')) {
         do {
           DataElement entry;
           if ( singleField == null ) {
              entry = readField();
           } else {
              entry = readDataElement(singleField.getName());
           }

            node.addElement(entry);
         } while (singleField == null && accept(','));
         if ( singleField == null ) {
            expect('}');
         }
      }
      return node;
      
   }
   
   /**
    * Moves the reader from the end of the current row to the start of the next one.
    * @return <code>true</code> if a new row was found or <code>false</code> otherwise.
    */
   private boolean advanceToNextRow() {
      // Already at a row start, for example right after openFile.
      if (atRowStart) {
         return true;
      }
      atRowStart = true;
      while (true) {
         int i = readRawChar(false);
         switch (i) {
            case -1:
               // EOF is only allowed when not inside an array, or for a chunked object
               if (!rootIsObject && inArray) {
                  fail(9952); 
                  break;
               }
               closeReader();
               return false;
            case '\t':
            case '\n':
            case '\r':
            case ' ':
               // whitespace is allowed
               continue;
            case ',':
               // A comma between array elements is a row separator. Outside an array, a nested
               // base path ends the page at the comma.
               if (inArray && !rootIsObject) {
                  continue;
               }
               if (basePath != null && !basePath.equals(".") && !basePath.equals("/")) {
                  closeReader();
                  return false;
               }
               break;
            case ']':
               // this can only mean the end of an array and we can then move on to the next node.
               if ( inArray ) { 
                  // The end of one array may be followed by another under the same parent path. An
                  // empty one, seen as ']', is skipped by looping.
                  int nextBytePosition = findNextPathEntry();
                  if (nextBytePosition != -1) {
                     if (nextBytePosition == '[') {
                        // next array is found... peek at next token.
                        // if ']' go back to start and loop
                        // if not, go back to '[' position and iterate
                        int innerArrayValue = readRawChar(false);
                        unread();
                        if (innerArrayValue == ']') {
                           continue;
                        }
                     }
                     // process next array
                     return true;
                  }
                  // no more entries
                  closeReader();
                  return false;
               }
               break;
            case '{':
               // A '{' between rows is accepted only inside an array or for a chunked root.
               if (!rootIsObject && !inArray) {
                  break;
               }
               unread();
               return true;
            case '}':
               // A '}' outside an array closes the enclosing object, so the page has no more rows.
               if (!inArray) {
                  closeReader();
                  return false;
               }
               break;
            default:
               break;
         }
         // Any character not handled above is reported as unexpected between rows.
         fail(9953, Character.toString((char) i));
      }
   }


   @Override
   public int getCursor() {
      return cursor;
   }
   
   
   @Override
   public void setCursor(int cursor) {
      this.cursor = cursor;
   }
   @Override
   public boolean hasBufferedRows() {
      return bufferedRowCount > 0;
   }
   
   
   @Override
   public boolean hasMoreResults() {
      return resultSet.hasNext();
   }

   void setFilterPath(String path) {
      resultSet.setName(path);
   }
   

   private Boolean pageAvailable = null;
   private int skipCount = 0;
   private int pendingStartRow = -1;
   private int pendingLimit = -1;
   
   void setPageAvailable(boolean isAvailable) {
      this.pageAvailable = isAvailable;
   }
   
   void setSkipCount(int skipCount) {
      this.skipCount = skipCount;
   }
   
   protected void setPendingStartRow(int startRow) {
      this.pendingStartRow = startRow;
   }
   
   void setPendingLimit(int limit) {
      this.pendingLimit = limit;
   }

   /** Whether to use the resolved positional paths */
   private boolean pathCacheEnabled = true;

   /**
    * Column paths resolved from the first page when positional paths are configured, or
    * <code>null</code> when none were resolved.
    */
   private Map<ColumnMetadata, FieldPath> pathCache = null;
   
   @Override
   protected FieldPath getColumnPath(ColumnMetadata column) {
      // Resolved positional paths replace the configured path only while the cache is enabled and
      // populated.
      return pathCacheEnabled && pathCache != null ? pathCache.get(column) : column.getPath();
   }


   /**
    * Matches a path ending in "#<i>n</i>/*" and captures the index <i>n</i>.
    */
   private static final Pattern indexSuffixPattern = Pattern.compile("^.*#([0-9]+)/\\*$");


   /**
    * Resolves positional column paths against the first page.
    */
   @Override
   protected void initializePathCache() {
      // Resolution runs once. A populated cache or a disabled flag skips it.
      if (!pathCacheEnabled || pathCache != null) {
         return;
      }
      int columns = getFieldCount();
      Map<ColumnMetadata, FieldPath> map = new HashMap<ColumnMetadata, FieldPath>(columns);
      Set<FieldPath> paths = new HashSet<FieldPath>();
      Map<ColumnMetadata, Integer> positional = new HashMap<ColumnMetadata, Integer>();
      for (int i = 0; i < columns; i++) {
         ColumnMetadata column = resultStatement.getColumn(i);
         final FieldPath path = getColumnPath(column);
         Matcher matcher = indexSuffixPattern.matcher(path.getPathString());
         if (matcher.matches()) {
            int index = Math.max(0, NumberUtils.toInt(matcher.group(1)) - 1);
            positional.put(column, index);
         } else {
            // Configured non-positional paths are excluded from the crawl so they cannot occupy a
            // positional index.
            paths.add(path);
            map.put(column, path);
         }
      }
      // Without positional paths the cache stays null, so getColumnPath keeps using each column's
      // own path.
      if (positional.isEmpty()) {
         // no indexed paths, so there is nothing to resolve
         pathCacheEnabled = false; 
         return;
      }

      // crawl the page to determine where paths actually resolve at particular indexes
      FieldPath[] resolved = collectPaths(rootPath, getPageRoot(), paths);

      // enabled again only if at least one positional path resolves
      pathCacheEnabled = false;

      for (Map.Entry<ColumnMetadata, Integer> entry : positional.entrySet()) {
         ColumnMetadata column = entry.getKey();
         FieldPath result;
         String type;
         // The index counts paths in discovery order. An index beyond the discovered count keeps
         // the column's configured path.
         if (entry.getValue() < resolved.length) {
            result = resolved[entry.getValue()];
            pathCacheEnabled = true;
            type = "target";
         } else {
            // resolution failed; fall back to the column's own path
            result = getColumnPath(column);
            type = "unmappable";
         }
         map.put(column, result);
         
         if (logBuilder.isInfoLoggable()) {
            logBuilder.startLogMessage("Positional")
            .addLogPair("column", column.getName())
            .addLogPair("source", column.getPath().getPathString())
            .addLogPair(type, result.getPathString())
            .log(Level.INFO, "PxRESTReader.initializePathCache");
         }
      }

      // The cache is kept only if at least one positional path resolved.
      if (pathCacheEnabled) {
         pathCache = map;
      }
   }
   

   /**
    * Walks the top-level entries of the first page and collects the paths that hold values.
    * 
    * @param parent Either <code>null</code> to start at the top level, or the path of the node.
    * @param node The node whose elements should be walked.
    * @param queried The paths already configured for columns.
    * @return The discovered paths, in the order in which they were found.
    */
   private FieldPath[] collectPaths(FieldPath parent, DataElement node, Set<FieldPath> queried) {
      // Insertion order is kept because positional indexes refer to the order of discovery.
      Set<FieldPath> discovered = new LinkedHashSet<FieldPath>();
      // The page root must be an object. Each top-level entry starts a walk, with simple values
      // typed as Simple.
      for (Map.Entry<String, DataElement> entry : (ObjectElement) node) {

         DataElement value = entry.getValue();
         DataType defaultType = (value instanceof SimpleElement ? DataType.Simple : value.getDataType());
         FieldPath next;
         if (parent == null) {
            next = new FieldPath(value.getName(), defaultType.ordinal());
         } else {
            next = new FieldPath(parent, value.getName(), defaultType.ordinal());
         }
         walkPaths(next, value, discovered, queried);
      }
      return discovered.toArray(new FieldPath[discovered.size()]);
   }


   /**
    * Walks a node's child elements and adds the paths of simple values that are not yet
    * configured for a column.
    * 
    * @param parent The path of the node.
    * @param node The node whose elements should be walked.
    * @param discovered The paths discovered so far.
    * @param queried The paths already configured for columns.
    */
   private void walkPaths(FieldPath parent, DataElement node, Set<FieldPath> discovered, Set<FieldPath> queried) {
      // A path already configured for a column is neither collected nor walked further.
      if (queried.contains(parent)) {
         // we've already seen the root path
         logPathEvent(null, parent, false);
         return;
      }
      final int simple = DataType.Simple.ordinal();
      if ( node instanceof SimpleElement) {
         discovered.add(parent);
         logPathEvent("simple", parent, true);
      } else if (node instanceof ObjectElement) {
         for (Map.Entry<String, DataElement> entry : (ObjectElement) node) {
            DataElement value = entry.getValue();
            if (value instanceof SimpleElement) {
               FieldPath next = new FieldPath(parent, value.getName(), simple);
               if (queried.contains(next)) {
                  logPathEvent("simple", next, false);
               } else {
                  discovered.add(next);
               }
            } else {
               FieldPath next = new FieldPath(parent, value.getName(), value.getDataType().ordinal());
               if (queried.contains(next)) {
                  // we already know about this location; skip
                  logPathEvent("object", next, false);
               } else {
                  walkPaths(next, value, discovered, queried);
               }
            }
         }
      } else {
         ArrayElement array = (ArrayElement) node;
         final int size = array.size();
         // Array elements are addressed by position, so each index forms its own path.
         for (int i = 0; i < size; i++) {
            DataElement element = array.get(i);
            if (element instanceof SimpleElement) {
               FieldPath next = new FieldPath(parent, i, simple);
               if (queried.contains(next)) {
                  logPathEvent("simple", next, false);
               } else {
                  discovered.add(next);
               }
            } else {
               FieldPath next = new FieldPath(parent, i, element.getDataType().ordinal());
               if (queried.contains(next)) {
                  logPathEvent("array", next, false);
               } else {
                  walkPaths(next, element, discovered, queried);
               }
            }
         }
      }
   }
   
   private void logPathEvent(String type, FieldPath path, boolean primary) {
      if (logBuilder.isFineLoggable()) {
         logBuilder.startLogMessage("Positional");
         if (type == null) {
            // path already configured for a column
            logBuilder.addLogPair("matched", path.getPathString());
         } else {
            logBuilder.addLogPair("type", type).addLogPair(primary ? "discovered" : "skipped", path.getPathString());
         }
         logBuilder.log(Level.INFO, "PxRESTReader.pathify");
      }
   }
   
   @Override
   protected int getCurrentPageNumber() {
      // -1 when no page is loaded.
      return currentPage == null ? -1 : currentPage.getPageNumber();
   }

}
