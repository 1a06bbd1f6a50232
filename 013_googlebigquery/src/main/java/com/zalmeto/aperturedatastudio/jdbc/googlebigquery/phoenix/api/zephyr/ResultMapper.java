/*
 * Turns HTTP response content into rows of strings that are added to a query's result table, and
 * builds request bodies for writes. JSON pages go through parsePage, which stores the paging token
 * and the more-rows flag, then through walkJsonPath, which follows a slash-separated path through
 * the JSON and calls extractRow for each row node. CSV content goes through parseCsv, which maps
 * header names to query columns and reads each record with readCsvRecord. The query passed in must
 * also be a ZephyrResponseHandler whose query is a PagedQuery, because both are cast without a
 * check. populateJsonNode and buildMultipartEntity work the other way, writing column values into
 * a JSON tree or a multipart form for inserts and updates.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ColumnContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PagingState;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.HttpContent;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.WriteMode;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type.JsonType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type.ValueAccessor;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.util.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

public class ResultMapper
{
   /**
    * Returns the count that walkJsonPath gives for the configured results path; for an array this
    * is the array's full size, even though only the current page's slice of elements is added to
    * the table.
    */
   public static int parsePage(RequestContext context,
                               QueryRequest query,
                               HttpContent contentWithJson,
                               HttpResponse response)
         throws DriverException
   {
      LogBuilder logBuilder = context.getLogBuilder();
      // The content is described only when FINE logging is on, and FINER adds the detailed form.
      if (logBuilder.isLoggable(Level.FINE)) {
         logBuilder.startLogMessage();
         contentWithJson.describe(logBuilder, logBuilder.isLoggable(Level.FINER));
         logBuilder.log(Level.FINE, "parsePageFromJSON");
      }

      // extract the rows from the paged query
      ZephyrResponseHandler resultTable = (ZephyrResponseHandler) query;
      PagedQuery pagedQuery = (PagedQuery) query.getQuery();
      String moreToken = pagedQuery.getResultSpec().getHasMoreElement();
      if (moreToken != null) {
         String hasMoreToken;
         hasMoreToken = StringUtils.textOf(StringUtils.nodeAt(contentWithJson.getJson(), moreToken), null);
         // When the spec names a more-rows element, a false value there cancels the result table.
         if (TextUtils.isFalse(hasMoreToken)) {
            resultTable.cancel();
         }
      }

      // Update the paging token
      String nextPageToken = null;
      if (pagedQuery.getResultSpec().getNextPageElement() != null) {
         nextPageToken = StringUtils.textOf(StringUtils.nodeAt(contentWithJson.getJson(),
               pagedQuery.getResultSpec().getNextPageElement()), null);
         // The token is stored on the query even when it is null, so it replaces any token from an
         // earlier page.
         query.getQuery().setNextPageToken(nextPageToken);
      }

      // The stack starts with the document root, and walkJsonPath pushes the nodes it visits so
      // that extractRow can resolve column paths against them.
      Stack<JsonNode> parents = new Stack<>();
      parents.push(contentWithJson.getJson());
      return walkJsonPath(parents, pagedQuery.getPathToResults(), resultTable.getRows(), pagedQuery,
            query.getPaging(), context, response, 0);
   }

   /**
    * Reads the whole CSV stream and adds one row to the result table for each record; it returns
    * the table's total size, which includes any rows the table already held.
    */
   public static int parseCsv(RequestContext context,
                              QueryRequest query,
                              HttpContent content)
         throws DriverException
   {
      ZephyrResponseHandler resultTable = (ZephyrResponseHandler) query;
      Reader reader;
      // csv or REST
      String[] headerRow;
      String[] csvRow;
      // A one-character lookahead shared by every readCsvRecord call on this reader, so a
      // character read just after a CR is not lost between records.
      int[] byteRead = { -1 };

      boolean useHeader = resultTable.getPagedQuery().getResultSpec().useCsvHeaders();

      try {
         reader = new InputStreamReader(content.getInputStream(), StringUtils.CHARSET);

         // read the header row of CSV
         // or read the fixed header row from the REST response table definition
         if (useHeader) {
            headerRow = readCsvRecord(reader, byteRead);
         } else {
            // Without a CSV header, the names come from the query's configured header value, split
            // on commas, and are matched against the column paths below.
            headerRow = StringUtils.split((CharSequence) resultTable.getPagedQuery().getHeaderValue(), ',');
         }
      }
      catch (IOException e) {
         context.getErrorLog().record(resultTable.getUri().toString(), e, content.getContent());
         throw context.getExceptions().wrap(e, "I/O Error in mapping CSV/REST labels",
               "[mode=CSV]" +
                     "[row=header]" +
                     "[uri=" + resultTable.getUri() + ']',
               false);
      }

      // query mapping label to csv column
      int[] columnMap = new int[resultTable.getPagedQuery().getActualColumnCount()];
      // A value of -1 marks a query column with no matching header, and its cell stays null in
      // every row.
      Arrays.fill(columnMap, -1);

      for (int col = 0; col < resultTable.getPagedQuery().getActualColumnCount(); col++) {
         ColumnInfo queryColumn =
               (ColumnInfo) resultTable.getPagedQuery().getActualQueryColumns()[col].getInfo();
         String nameToCheck;
         // Header names are matched against the export name, then the label, then the column name,
         // taking the first one that is not null.
         if (useHeader) {
            nameToCheck = queryColumn.getExportName();
            if (nameToCheck == null) {
               nameToCheck = queryColumn.getLabel();
            }
            if (nameToCheck == null) {
               nameToCheck = queryColumn.getName();
            }
         } else {
            nameToCheck = queryColumn.getPath();
         }
         // The loop does not stop at a match, so when a name appears twice in the header the last
         // position is used.
         for (int hdr = 0; hdr < headerRow.length; hdr++) {
            if (headerRow[hdr].equals(nameToCheck)) {
               columnMap[col] = hdr;
            }
         }
      }

      // read the data rows of CSV

      long row = 1;
      while (true) {

         try {
            csvRow = readCsvRecord(reader, byteRead);
            // An empty array comes back only at end of input with nothing pending; a blank line
            // gives one empty field, so it still adds a row instead of ending the loop.
            if (csvRow.length == 0) {
               break;
            }
            String[] mapped = new String[resultTable.getPagedQuery().getActualColumnCount()];
            for (int col = 0; col < resultTable.getPagedQuery().getActualColumnCount(); col++) {
               // a record may have fewer fields than the header; missing fields stay null
               if (columnMap[col] != -1 && columnMap[col] < csvRow.length) {
                  mapped[col] = csvRow[columnMap[col]];
               }
            }
            resultTable.getRows().add(mapped);
            // row is used only to number records in error messages.
            row++;
         }
         catch (IOException e) {
            context.getErrorLog().record(resultTable.getUri().toString(), e, content.getContent());
            throw context.getExceptions().wrap(e, "I/O Error in mapping CSV/REST relative row " + row,
                  "[mode=CSV]" +
                        "[row=" + row + "]" +
                        "[uri=" + resultTable.getUri() + ']',
                  false);
         }

      }
      return resultTable.getRows().size();
   }

   // Reads one CSV record. Fields are separated by commas and the record ends at CR, LF or CRLF.
   // Commas and line breaks between double quotation marks belong to the field; every double
   // quotation mark toggles the quoted state and is not kept in the value.
   // bytRead[0] holds one character read ahead, or -1 when there is none.

   static String[] readCsvRecord(Reader reader, int[] bytRead)
         throws IOException
   {
      ArrayList<String> fields = new ArrayList<>();
      // state is false outside quotes and true inside them; setting it to null ends the loop and
      // so ends the record.
      Boolean state = false;
      StringBuilder value = new StringBuilder();
      while (state != null) {
         int c;
         if (bytRead[0] == -1) {
            c = reader.read();
         } else {
            c = bytRead[0];
            bytRead[0] = -1;
         }
         switch (c) {
            case -1: // end of file
               // At end of input a field is added only if it has text, so "a," followed by nothing
               // returns ["a"], while "a," followed by a line break returns ["a", ""].
               if (value.length() > 0) {
                  fields.add(value.toString());
               }
               state = null;
               break;
            case '"': // may start then stop a quoted state, or toggle an escaped double quote off and on
               state = !state;
               break;
            case ',': // may be a terminator of an empty field
               if (state) {
                  value.append(',');
               } else {
                  fields.add(value.toString());
                  value.setLength(0);
               }
               break;
            case '\r': // may be a line terminator or within a quoted string
               if (state) {
                  value.append('\r');
                  break;
               }
               // For a CR followed by an LF, the LF is consumed here; for a CR followed by b, the
               // b is kept in bytRead[0] and is read first by the next call.
               c = reader.read(); // a line terminator; a following LF belongs to it
               if (c != '\n') {
                  bytRead[0] = c;
               }
               // continue fall through to '\n'
            case '\n': // may be a line terminator or within a quoted string
               if (state) {
                  value.append('\n');
                  break;
               }
               // Outside quotes a line break ends the record and adds the current field, even when
               // it is empty.
               fields.add(value.toString());
               state = null;
               break;
            default: // the default is always to build a value between delimiters
               value.append((char) c);
               break;
         }
      }
      return fields.toArray(new String[0]);
   }

   /**
    * Takes the first slash-separated segment of path from the node on top of parents and recurses
    * on the rest. The last segment, or "." for the current node, is the row source: an array gives
    * one row per element inside the paging window, and any other non-null node gives one row. Each
    * call leaves the stack as it found it. The result adds up array sizes and single nodes.
    */
   private static int walkJsonPath(Stack<JsonNode> parents,
                                   String path,
                                   ArrayList<String[]> table,
                                   PagedQuery pq,
                                   PagingState paging,
                                   RequestContext context,
                                   HttpResponse response,
                                   int depth)
         throws DriverException
   {
      int rows = 0;
      JsonNode parent = parents.peek();
      boolean dot;
      int p = path.indexOf('/');
      if (p == -1) {
         dot = false;
         // "." keeps the current node, and any other name is looked up as a field of it; a missing
         // field gives no rows and leaves the stack untouched.
         if (!path.equals(".")) {
            parent = parent.get(path);
            if (parent == null) {
               return 0;
            }
            // dot records that this call pushed a node and must pop it on exit; while dot is set,
            // array elements replace the top entry instead of being pushed.
            dot = true;
            parents.push(parent);
         }
         if (parent != null
               && !(parent instanceof NullNode)) {
            // an array yields one row per element within the current page
            if (parent.isArray()) {
               // For example, with 25 elements and a paging window from 10 to 20, elements 10
               // through 19 are extracted; a window ending at 30 is cut to 25.
               rows += parent.size();
               paging.setDepth(depth + 1);
               int start = paging.getStart();
               int end = Math.min(rows, paging.getEnd());
               for (int k = start; k < end; k++) {
                  if (dot) {
                     parents.set(parents.size() - 1, parent.get(k));
                  } else {
                     parents.push(parent.get(k));
                  }
                  extractRow(parents, table, pq, context, response);
                  if (!dot) {
                     parents.pop();
                  }
               }
               paging.advance();
            } else {
               // A single object or value forms one row, and no paging is applied.
               extractRow(parents, table, pq, context, response);
               rows++;
            }
         }
      } else {
         // descend one path segment, walking each element of an array
         parent = parent.get(path.substring(0, p));
         // A missing segment ends the walk with no rows and nothing pushed.
         if (parent == null) {
            return 0;
         }
         dot = true;
         parents.push(parent);
         String nestedPath = path.substring(p + 1);
         // Each element of an intermediate array is walked with the rest of the path at one level
         // deeper; for "data/items", when data is an array, items is read from every element.
         if (parent.isArray()) {
            for (int k = 0; k < parent.size(); k++) {
               if (dot) {
                  parents.set(parents.size() - 1, parent.get(k));
               } else {
                  parents.push(parent.get(k));
               }
               paging.setDepth(depth + 1);
               rows += walkJsonPath(parents, nestedPath, table, pq, paging, context, response, depth + 1);
               if (!dot) {
                  parents.pop();
               }
            }
         } else {
            // An intermediate object keeps the same depth.
            rows += walkJsonPath(parents, nestedPath, table, pq, paging, context, response, depth);
         }
      }
      // Pops the node this call pushed, or the element that replaced it, which restores the
      // caller's stack.
      if (dot) {
         parents.pop();
      }
      return rows;
   }

   /**
    * Builds one row of column texts from the node on top of parents and adds it to table. Each
    * column takes its value from an echoed query argument or default option, an HTTP header, the
    * whole node or a JSON path, checked in that order.
    */
   static void extractRow(Stack<JsonNode> parents,
                          ArrayList<String[]> table,
                          PagedQuery pq,
                          RequestContext context,
                          HttpResponse response)
         throws DriverException
   {
      Map<String, String> implicitParams = context.getDefaultQueryOptions();
      String[] row;
      JsonNode parent = parents.peek();
      int len = pq.getActualColumnCount();
      Map<ColumnMeta, Object> filters = pq.getParams();
      row = new String[len];
      int implicitArrayIndex = 0;
      for (int k = 0; k < len; k++) {
         ColumnMeta column = pq.getActualQueryColumns()[k];
         ColumnInfo info = (ColumnInfo) column.getInfo();
         // A "?" in a path stands for the column's index, so for column 3 the path "items/?/id"
         // becomes "items/3/id".
         String path = info.getPath().replace("?", "" + k);
         if (info.isEchoed()) {
            // this is an echoed query parameter...
            if (filters.containsKey(column)) {
               // ...matching a query request argument; use that echoed argument value
               row[k] = (String) ((ValueAccessor) info.getAccessor()).toText(filters.get(column),
                     (ColumnContext) info, (ConnectionConfig) context);
            } else if (implicitParams != null) {
               // ...otherwise use the default query option value
               row[k] = implicitParams.get(info.getMetaPath().getKey());
            }
         }
         else if (info.fromHttpHeader()) {
            // The raw column path, without the "?" substitution, is used here as the header name,
            // and an absent header gives null.
            Header header = response.getFirstHeader(info.getPath());
            row[k] = header == null ? null : header.getValue();
         }
         else if (info.fromHttpContent()) {
            // The text of the whole current node is used, as long as the response has an entity.
            row[k] = (response.getEntity() == null) ? null : parent.asText();
         } else {
            JsonNode value;
            // A column whose value index is -1 is left null without any lookup.
            if (pq.getValueIndex(k) == -1) {
               value = null;
            } else {
               // The position counter advances only for columns that reach this branch, so echoed,
               // header and content columns do not use up a position.
               if (parent.isArray()) {
                  // an array row supplies its values by position; the path is ignored
                  value = parent.get(implicitArrayIndex++);
               } else {
                  value = StringUtils.resolvePath(parents, path);
               }
            }
            if (value == null || value instanceof NullNode) {
               row[k] = null;
            } else {
               // Rendering follows the column's native type; for example, the array [1,"x"]
               // becomes 1,x.
               if (info.getNativeType().isArray()) {
                  row[k] = joinArray((ArrayNode) value);
               } else if (info.getNativeType().isObject()) {
                  // embedded object
                  row[k] = joinFields(value);
               } else if (info.getNativeType().getJsonType() == JsonType.RAW) {
                  // RAW columns keep the value's JSON text, so strings keep their quotes.
                  row[k] = value.toString();
               } else if (value instanceof DoubleNode) {
                  // render doubles through their decimal value
                  row[k] = value.decimalValue().toString();
               } else {
                  row[k] = value.asText();
               }
            }
         }
      }
      table.add(row);
   }

   /**
    * Joins each element's asText form with commas, so [1, "x", true] gives 1,x,true and an empty
    * array gives an empty string.
    */
   private static String joinArray(ArrayNode aton)
   {
      StringBuilder sb = new StringBuilder();
      for (int e = 0; e < aton.size(); e++) {
         if (e > 0) {
            sb.append(',');
         }
         sb.append(aton.get(e).asText());
      }
      return sb.toString();
   }

   /**
    * Writes each field as name=value using the value's JSON text, so {"a":"x","b":1} gives
    * a="x",b=1.
    */
   private static String joinFields(JsonNode aton)
   {
      StringBuilder sb = new StringBuilder();
      Iterator<Map.Entry<String, JsonNode>> nodes = aton.fields();
      while (nodes.hasNext())
      {
         Map.Entry<String, JsonNode> value = nodes.next();
         if (sb.length() > 0) {
            sb.append(',');
         }
         sb.append(value.getKey()).append('=').append(value.getValue());
      }
      return sb.toString();
   }


   /**
    * Writes each writable column's value into root at the column's slash-separated path, creating
    * intermediate objects as needed, and returns whether any writable column has a hex-json type.
    * values is indexed like collist and must be at least as long as it.
    */
   static boolean populateJsonNode(ObjectNode root,
                                   RequestContext context,
                                   ColumnMeta[] collist,
                                   int collen,
                                   Object[] values,
                                   WriteMode flavour)
         throws DriverException
   {
      boolean usedHexJson = false;
      for (int k = 0; k < collist.length; k++) {
         ColumnInfo info = (ColumnInfo) collist[k].getInfo();
         // Echoed, generated and header columns are never written, and neither are columns that
         // are not createable on INSERT or not updateable on UPDATE.
         if (!info.isEchoed()
               && !info.isGenerated()
               && !info.fromHttpHeader()
               && !(flavour == WriteMode.INSERT && !info.isCreateable())
               && !(flavour == WriteMode.UPDATE && !info.isUpdateable())) {
            if (info.getNativeType().isHexJson()) {
               // hex-json columns are not written here; only report their presence
               usedHexJson = true;
            } else {
               Object value = values[k];
               ObjectNode parent = root;
               String path = info.getPath();
               int p = path.indexOf('/');
               // For example, the path "address/city" creates or reuses root.address and leaves
               // "city" as the field name for the put below.
               while (p > -1) {
                  String field = path.substring(0, p);
                  path = path.substring(p + 1);
                  p = path.indexOf('/');
                  ObjectNode next = (ObjectNode) parent.get(field);
                  if (next == null) {
                     next = parent.putObject(field);
                  }
                  parent = next;
               }
               if (value == null) {
                  // A null value for a mandatory column throws the validator's missing-value
                  // exception, and fields already written stay in root.
                  if (info.isMandatory()) {
                     throw context.getSession().getValidator().missingValue(null, info.getName());
                  }
                  // On INSERT a null value leaves the field out entirely.
                  if (flavour != WriteMode.INSERT) {
                     // outside an insert a null value is written explicitly
                     parent.set(path, (JsonNode) null);
                  }
               } else {
                  ValueAccessor accessor = info.getAccessor();
                  // the column's type code selects the JSON value type
                  switch (info.getHSqlType().getTypeCode()) {
                     case -6:
                     case 4:
                     case 5:
                        parent.put(path, accessor.toInteger(value, info, context));
                        break;
                     case 3:
                        parent.put(path, accessor.toDecimal(value, info, context));
                        break;
                     case 8:
                        parent.put(path, accessor.toDouble(value, info, context));
                        break;
                     case 16:
                        parent.put(path, accessor.toBoolean(value, info, context));
                        break;
                     case 25:
                        parent.put(path, accessor.toLong(value, info, context));
                        break;
                     // Any type code not listed above goes through toText and is written as a
                     // string.
                     default:
                        parent.put(path, (String) accessor.toText(value, info, context));

                  }
               }
            }
         }
      }
      return usedHexJson;
   }

   /**
    * Builds a multipart form with one text part for each writable column, using the same column
    * filter as populateJsonNode except that hex-json columns are included; each value is converted
    * through the accessor's toText.
    */
   static HttpEntity buildMultipartEntity(RequestContext context,
                                          ColumnMeta[] collist,
                                          int collen,
                                          Object[] values,
                                          WriteMode flavour)
         throws DriverException
   {
      MultipartEntityBuilder builder = MultipartEntityBuilder.create();
      for (int k = 0; k < collist.length; k++) {
         ColumnInfo info = (ColumnInfo) collist[k].getInfo();
         if (!info.isEchoed()
               && !info.isGenerated()
               && !info.fromHttpHeader()
               && !(flavour == WriteMode.INSERT && !info.isCreateable())
               && !(flavour == WriteMode.UPDATE && !info.isUpdateable())) {
            Object value = values[k];
            ValueAccessor accessor = info.getAccessor();
            // the part name is the column name, capitalised
            String part;
            part = info.getName();
            // For example, a column named "firstName" gives the part name "Firstname"; the name
            // must have at least one character.
            part = part.substring(0, 1).toUpperCase() + part.substring(1).toLowerCase();
            builder.addTextBody(part, (String) accessor.toText(value, info, context));
         }
      }
      return builder.build();
   }

}
