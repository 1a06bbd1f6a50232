/*
 * Turns REST response bodies into string rows and builds request bodies from bound column values.
 * For reads, parseJsonPage handles paging markers and then walks a slash-separated path through
 * the parsed JSON, and mapJsonRow turns each matched node into one row. parseCsvPage matches CSV
 * header names to columns and uses readCsvRecord, which shares a one-character pushback slot
 * across calls. Both parsers append rows to the list held by the request, which must also be a
 * ResponseProcessor. For writes, fillJsonObject and buildMultipartBody walk the columns in
 * parallel with the params array, by the same index.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Page;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.AbstractValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

public class ResponseMapper {

    /**
     * Returns the count from walkJsonPath, which for an array is its full size, not the number of
     * rows added.
     */
    public static int parseJsonPage(CloudConnection cnxn, Request pageRequest, final ResultResponse response, HttpResponse httpResponse) throws PhoenixException {
        AsyncLogger log = cnxn.getLogBuilder();
        // The raw body is logged only at FINE, and in more detail at FINER.
        if (log.isLoggable(Level.FINE)) {
            log.startLogMessage();
            response.addRawToLog(log, log.isLoggable(Level.FINER));
            log.log(Level.FINE, "parsePageFromJSON");
        }
        // The same request object is cast to ResponseProcessor, so the rows it collects are the
        // ones this walk fills.
        ResponseProcessor pageResults = (ResponseProcessor) pageRequest;
        PageRequest resultPage = (PageRequest) pageRequest.getPageRequest();
        String pagingToken = resultPage.getQueryMeta().getPagingToken();
        // The paging token names a node in the body, and a true value there cancels further
        // paging.
        if (pagingToken != null) {
            String flagStr = StringUtils.textOf(StringUtils.findNode(response.getParsedBody(), pagingToken), null);
            if (BooleanStrings.isTrue(flagStr)) {
                pageResults.cancel();
            }
        }
        // The paging key names the node holding the next page token; a missing node sets a null
        // token.
        String nextToken = resultPage.getQueryMeta().getPagingKey();
        if (nextToken != null) {
            String newToken = StringUtils.textOf(StringUtils.findNode(response.getParsedBody(), nextToken), null);
            pageRequest.getPageRequest().setNextPageToken(newToken);
        }
        // The stack starts at the body root, and each path step pushes its node, so later path
        // lookups can reach enclosing nodes.
        Stack<JsonNode> stack = new Stack<>();
        stack.push(response.getParsedBody());
        return walkJsonPath(stack, resultPage.getPageToken(), pageResults.getRows(), resultPage, pageRequest.getPage(), cnxn, httpResponse, 0);
    }

    /**
     * Reads the CSV body of the response into the rows of the request.
     * 
     * @return the number of rows in the result
     * @throws PhoenixException
     *             if reading the response fails
     */
    public static int parseCsvPage(final CloudConnection cnxn, final Request pageRequest, final ResultResponse response) throws PhoenixException {
        final ResponseProcessor pageResults = (ResponseProcessor) pageRequest;
        // One-element slot that carries a character read past a lone '\r' into the next
        // readCsvRecord call, so it is not lost between records.
        final int[] pushback = { -1 };
        final boolean hasHeader = pageResults.getParser().getQueryMeta().isCsvHeaders();
        String[] qualifiedNames;
        final InputStreamReader stream;
        String[] header;
        try {
            stream = new InputStreamReader(response.getBodyStream(), StringUtils.CHARSET);
            // With headers, the first record gives the field names; otherwise the parser's last
            // value is split on commas.
            if (hasHeader) {
                header = readCsvRecord(stream, pushback);
            } else {
                header = StringUtils.split(pageResults.getParser().getLastValue(), ',');
            }
        } catch (IOException x) {
            // Log the failure and the returned object
            cnxn.getDelegate().onError(
                pageResults.getUriBuilder().toString(),
                x,
                response.getDuration());
            // Rethrow any exception as a Phoenix Exception
            throw cnxn.getErrorHandler().wrapIoError(
                x,
                "I/O Error in mapping CSV/REST labels",
                "[mode=CSV][row=header][uri=" + pageResults.getUriBuilder() + ']',
                false);
        }
        // headerMap[i] is the CSV field position for column i, or -1 when no header name matches,
        // which leaves that cell null.
        int[] headerMap = new int[pageResults.getParser().getRowCount()];
        Arrays.fill(headerMap, -1);
        Column column = null;
        for (int i = 0; i < pageResults.getParser().getRowCount(); i++) {
            column = pageResults.getParser().getColumnMetadata()[i];
            ZephyrColumnDefinition def = (ZephyrColumnDefinition) column.getDefinition();
            String columnName = null;
            // Header files match on export name, then label, then name, while headerless input
            // matches on the column path.
            if (hasHeader) {
                columnName = def.getExportName();
                if (columnName == null) {
                    columnName = def.getLabel();
                }
                if (columnName == null) {
                    columnName = def.getName();
                }
            } else {
                columnName = def.getPath();
            }
            // The loop does not stop at the first match, so with duplicate header names the last
            // position wins.
            for (int j = 0; j < header.length; j++) {
                if (header[j].equals(columnName)) {
                    headerMap[i] = j;
                }
            }
        }
        // Only used to label error messages with a relative row number.
        long row = 1L;
        while (true) {
            try {
                qualifiedNames = ResponseMapper.readCsvRecord(stream, pushback);
            } catch (IOException x) {
                // Log the failure and the returned object
                cnxn.getDelegate().onError(
                    pageResults.getUriBuilder().toString(),
                    x,
                    response.getDuration());
                // Rethrow any exception as a Phoenix Exception
                throw cnxn.getErrorHandler().wrapIoError(
                    x,
                    "I/O Error in mapping CSV/REST relative row " + row,
                    "[mode=CSV][row=" + row + "][uri=" + pageResults.getUriBuilder() + ']',
                    false);
            }
            // An empty record comes only from end of input with nothing pending; for example
            // "a,b\n" then EOF gives ["a","b"] and then [], which ends the loop.
            if (qualifiedNames.length == 0) {
                break;
            }
            String[] resultRow = new String[pageResults.getParser().getRowCount()];
            for (int i = 0; i < pageResults.getParser().getRowCount(); i++) {
                if (headerMap[i] != -1) {
                    resultRow[i] = qualifiedNames[headerMap[i]];
                }
            }
            pageResults.getRows().add(resultRow);
            row++;
        }
        // This is the size of the whole row list, including any rows it already held before this
        // call.
        return pageResults.getRows().size();
    }

    /**
     * Reads one record. Outside quotes a comma ends a field and a line break ends the record; each
     * '"' flips the quoted state and is dropped. For example x,"y,z"\r\n gives ["x","y,z"], and
     * a""b gives ab.
     */
    static String[] readCsvRecord(final Reader inputSteam, final int[] pushback) throws IOException {
        final ArrayList<String> fields = new ArrayList<>();
        StringBuilder currentField = new StringBuilder();
        // Three states: false outside quotes, true inside, and null once the record has ended.
        Boolean quotedField = false;
        while (quotedField != null) {
            final int ch;
            if (pushback[0] == -1) {
                ch = inputSteam.read();
            } else {
                ch = pushback[0];
                pushback[0] = -1;
            }
            switch (ch) {
            default:
                currentField.append((char) ch);
                break;
            case '"':
                quotedField = !quotedField;
                break;
            case ',':
                if (quotedField) {
                    currentField.append(',');
                } else {
                    fields.add(currentField.toString());
                    currentField = new StringBuilder();
                }
                break;
            case '\n':
                if (quotedField) {
                    currentField.append('\n');
                } else {
                    fields.add(currentField.toString());
                    quotedField = null;
                }
                break;
            // A '\r' not followed by '\n' still ends the record; the character read ahead is kept
            // in pushback.
            case '\r':
                if (quotedField) {
                    currentField.append('\r');
                } else {
                    int possibleNewline = inputSteam.read();
                    if (possibleNewline != '\n') {
                        pushback[0] = possibleNewline;
                    }
                    fields.add(currentField.toString());
                    quotedField = null;
                }
                break;
            // At end of input a trailing empty field is not added, so "a," at EOF gives ["a"], not
            // ["a",""].
            case -1:
                if (currentField.length() > 0) {
                    fields.add(currentField.toString());
                }
                quotedField = null;
                break;
            }
        }
        return fields.toArray(new String[0]);

    }

    /**
     * Follows match one segment per call. A last segment of "." maps the current node itself. An
     * array yields one row per element within the page window, an object one row, and a null or
     * missing node none. The stack is back to its entry size on return.
     */
    private static int walkJsonPath(final Stack<JsonNode> stack, final String match, ArrayList<String[]> rows,
            final PageRequest request, final Page page, final CloudConnection cnxn, HttpResponse httpResponse, int recurse) throws PhoenixException {
        int count = 0;
        JsonNode current = stack.peek();
        // Without a slash this is the last segment; with one, the first segment is taken and the
        // rest is passed to a recursive call.
        int delimiter = match.indexOf('/');
        boolean isStacked = false;
        if (delimiter == -1) {
            if (!match.equals(".")) {
                current = current.get(match);
                if (current == null) {
                    return 0;
                }
                stack.push(current);
                isStacked = true;
            }
            // An explicit JSON null maps no rows and counts 0.
            if (current == null || current instanceof NullNode) {
                // should return count of 0
            } else if (current.isArray()) {
                count += current.size();
                page.setDepth(recurse + 1);
                // The page window is applied to each array reached this way, clamped to its size;
                // for 50 elements with start 10 and end 20, rows 10 to 19 are mapped and 50 is
                // returned.
                int start = page.getStartIndex();
                int end = Math.min(count, page.getEndIndex());
                for (int i = start; i < end; i++) {
                    if (isStacked) {
                        // Each element replaces the array on top of the stack, so path lookups see
                        // the element with its parents still below.
                        stack.set(stack.size() - 1, current.get(i));
                    } else {
                        stack.push(current.get(i));
                    }
                    mapJsonRow(stack, rows, request, cnxn, httpResponse);
                    if (!isStacked) {
                        stack.pop();
                    }
                }
                // Called once after each array, even when the window held no elements.
                page.finishArray();
            } else {
                mapJsonRow(stack, rows, request, cnxn, httpResponse);
                count++;
            }
        } else {
            // A missing intermediate member stops this branch with no rows.
            JsonNode child = current.get(match.substring(0, delimiter));
            if (child == null) {
                return 0;
            }
            stack.push(child);
            isStacked = true;
            String nestedMatch = match.substring(delimiter + 1);
            // An array on the path fans out: the rest of the path is walked once per element, one
            // level deeper.
            if (child.isArray()) {
                for (int i = 0; i < child.size(); i++) {
                    if (isStacked) {
                        stack.set(stack.size() - 1, child.get(i));
                    } else {
                        stack.push(child.get(i));
                    }
                    page.setDepth(recurse + 1);
                    count += walkJsonPath(stack, nestedMatch, rows, request, page, cnxn, httpResponse, recurse + 1);
                    if (!isStacked) {
                        stack.pop();
                    }
                }
            } else {
                count += walkJsonPath(stack, nestedMatch, rows, request, page, cnxn, httpResponse, recurse);
            }

        }
        // Pops the node this call pushed, so the caller's top of stack is unchanged.
        if (isStacked) {
            stack.pop();
        }
        return count;
    }

    /**
     * Builds one row of getRowCount() strings from the node on top of the stack and appends it to
     * rows.
     */
    static void mapJsonRow(final Stack<JsonNode> stack, final ArrayList<String[]> rows, final PageRequest request, final CloudConnection cnxn, HttpResponse httpResponse)
            throws PhoenixException {
        Map<String, String> defaults = cnxn.getDefaultQueryOptions();
        JsonNode current = stack.peek();
        int arrayIndex = 0;
        final int qualifiedNamesLength = request.getRowCount();
        final Map<Column, Object> params = request.getParams();
        final String[] resultRow = new String[qualifiedNamesLength];
        for (int j = 0; j < qualifiedNamesLength; j++) {
            final Column column = request.getColumnMetadata()[j];
            ZephyrColumnDefinition def = (ZephyrColumnDefinition) column.getDefinition();
            // A '?' in the path is replaced by the column index, so "items/?" for column 2 becomes
            // "items/2".
            String nodePath = def.getPath().replace("?", "" + j);
            // Unbounded columns are not read from the body: a bound value is converted by the type
            // handler, otherwise the connection default keyed by the serialized column meta is
            // used, or null when there are no defaults.
            if (def.isUnbounded()) {
                // Use the bound parameter, otherwise the connection default
                if (params.containsKey(column)) {
                    resultRow[j] = (String) def.getTypeHandler().toObject(params.get(column), def, cnxn);
                } else if (defaults != null) {
                    resultRow[j] = defaults.get(def.getColumnMeta().serialize());
                }
            } else if (def.isFlag26()) {
                Header h = httpResponse.getFirstHeader(def.getPath());
                resultRow[j] = h == null ? null : h.getValue();
            } else if (def.isFlag25()) {
                resultRow[j] = httpResponse.getEntity() == null ? null : current.asText();
            } else {
                JsonNode fieldValue;
                // If the current node is an array, columns are matched to its elements in order,
                // counting only the columns that reach this branch.
                if (request.getColumnIndex(j) == -1) {
                    // Omit fields from JSON parsing that are not requested
                    fieldValue = null;
                } else if (current.isArray()) {
                    // Use arrayIndex to map columns to root array elements
                    fieldValue = current.get(arrayIndex++);
                } else {
                    fieldValue = StringUtils.resolvePath(stack, nodePath);
                }
                // A missing value and a JSON null both give a null cell.
                if (fieldValue == null || fieldValue instanceof NullNode) {
                    resultRow[j] = null;
                }else if(def.getTypeInfo().isArray()) {
                	resultRow[j] = joinArrayValues((ArrayNode)fieldValue);
                } else if(def.getTypeInfo().isObject()) {
                	resultRow[j] = formatObjectValues(fieldValue);
                } else if (def.getTypeInfo().isJson()) {
                    // keep the raw JSON text
                    resultRow[j] = fieldValue.toString();
                } else if (fieldValue instanceof DoubleNode) {
                    resultRow[j] = ((DoubleNode) fieldValue).decimalValue().toString();
                } else {
                    resultRow[j] = fieldValue.asText();
                }
            }
        }
        rows.add(resultRow);
    }
    
    /**
     * Joins the element texts with commas, for example [1,"a"] gives 1,a.
     */
    private static String joinArrayValues(ArrayNode n) {
        StringBuilder buf = new StringBuilder();
        for(int i = 0; i < n.size(); i++) {
            if(i > 0) {
                buf.append(',');
            }
            buf.append(n.get(i).asText());
        }
        return buf.toString();
    }
    
    /**
     * Writes key=value pairs joined by commas, with values in JSON form, so {"a":1,"b":"x"} gives
     * a=1,b="x".
     */
    private static String formatObjectValues(JsonNode n) {
        StringBuilder buf = new StringBuilder();
        for(Iterator<Map.Entry<String, JsonNode>> i = n.fields(); i.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = i.next();
            if(buf.length() > 0) {
                buf.append(',');
            }
            buf.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return buf.toString();
    }

    /**
     * Mutates the given root JSON object by populating it with the given data. Unbounded, flat
     * and header columns are skipped from this fill. Nested paths separated by a forward slash
     * represent sub-objects. Missing sub-objects will be created automatically.
     * 
     * @param json
     *            the JSON object to mutate. May contain existing members to be updated
     * @param cnxn
     *            the owning connection
     * @param columns
     *            the columns to write
     * @param columnUseCount
     *            not used
     * @param params
     *            the bound values, by column index
     * @param jsonType
     *            the command the object is built for
     * @return {@code true} if a column with a complex type was skipped
     * @throws PhoenixException
     *             if any error occurs such as type coercion
     */
    static boolean fillJsonObject(final ObjectNode json, final CloudConnection cnxn, final Column[] columns,
            final int columnUseCount, final Object[] params, final CommandType jsonType) throws PhoenixException {
        // Set when a complex-typed column is skipped, so the caller knows some values still need
        // writing.
        boolean remaining = false;
        for (int i = 0; i < columns.length; i++) {
            final Column col = columns[i];
            final ZephyrColumnDefinition def = (ZephyrColumnDefinition) col.getDefinition();
            // These skip rules match buildMultipartBody, so both write the same set of columns for
            // a command.
            if (def.isUnbounded() || def.isFlat() || def.isFlag26()) {
                // unbounded mappings are read-only, not written
                continue;
            } else if (jsonType == CommandType.INSERT && !def.isOrdered()) {
                // unordered columns cannot be used during insert
                continue;
            } else if (jsonType == CommandType.UPDATE && !def.isReadOnly()) {
                // only updatable columns are written during update
                continue;
            }
            if (def.getTypeInfo().isComplex()) {
                // complex types are not written here; report them to the caller
                remaining = true;
                continue;
            }
            final Object value = params[i];
            ObjectNode parent = json;
            String pathField = def.getPath();
            int slash = pathField.indexOf('/');
            // Each segment before the last slash names a container object, created when absent;
            // for "a/b/c" the value goes to field c of a.b. An existing member there must be an
            // object node, as it is cast.
            while (slash > -1) {
                final String routeField = pathField.substring(0, slash);
                pathField = pathField.substring(slash + 1);
                slash = pathField.indexOf('/');
                // ensure the parent container object exists
                JsonNode child = parent.get(routeField);
                if (child == null) {
                    parent = parent.putObject(routeField);
                } else {
                    parent = (ObjectNode) child;
                }
            }
            // Null on a wide column is an error; on INSERT it is left out, and on other commands
            // Jackson stores a JSON null.
            if (value == null) {
                if (def.isWide()) {
                    throw cnxn.getCloudRequest().getErrorHandler().missingValueError(null, def.getName());
                } else if (jsonType != CommandType.INSERT) {
                    // omit null values on INSERT, otherwise unset them
                    parent.set(pathField, (JsonNode) null);
                }
            } else {
                final AbstractValueConverter converter = def.getTypeHandler();
                // The SQL type code picks the converter method and the JSON node kind; unlisted
                // codes are written as text from toObject.
                switch (def.getSqlType().getTypeCode()) {
                case -6:
                case 4:
                case 5:
                    parent.put(pathField, converter.toInt(value, def, cnxn));
                    break;
                case 3:
                    parent.put(pathField, converter.toBigDecimal(value, def, cnxn));
                    break;
                case 8:
                    parent.put(pathField, converter.toDouble(value, def, cnxn));
                    break;
                case 16:
                    parent.put(pathField, converter.toBoolean(value, def, cnxn));
                    break;
                case 25:
                    parent.put(pathField, converter.toLong(value, def, cnxn));
                    break;
                default:
                    parent.put(pathField, (String) converter.toObject(value, def, cnxn));
                    break;
                }
            }
        }
        return remaining;
    }

    /**
     * Builds a multipart body with one text part per written column. Unbounded, flat and header
     * columns are skipped. Part names are the column names, capitalized.
     * 
     * @param cnxn
     *            the owning connection
     * @param columns
     *            the columns to write
     * @param columnUseCount
     *            not used
     * @param params
     *            the bound values, by column index
     * @param requestType
     *            the command the body is built for
     * @return the multipart entity
     * @throws PhoenixException
     *             if any error occurs such as type coercion
     */
    static HttpEntity buildMultipartBody(final CloudConnection cnxn, final Column[] columns,
            final int columnUseCount, final Object[] params, final CommandType requestType) throws PhoenixException {
        // Unlike fillJsonObject, complex types are not skipped here and null values are passed to
        // the converter.
        MultipartEntityBuilder body = MultipartEntityBuilder.create();
        for (int i = 0; i < columns.length; i++) {
            final Column col = columns[i];
            final ZephyrColumnDefinition def = (ZephyrColumnDefinition) col.getDefinition();
            if (def.isUnbounded() || def.isFlat() || def.isFlag26()) {
                // unbounded mappings are read-only, not written
                continue;
            } else if (requestType == CommandType.INSERT && !def.isOrdered()) {
                // unordered columns cannot be used during insert
                continue;
            } else if (requestType == CommandType.UPDATE && !def.isReadOnly()) {
                // only updatable columns are written during update
                continue;
            }
            final Object value = params[i];
            final AbstractValueConverter converter = def.getTypeHandler();
            final String fieldName = def.getName();
            // The part name is the column name with only its first letter upper case, so
            // "firstName" becomes "Firstname".
            body.addTextBody(
                fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1).toLowerCase(),
                (String) converter.toObject(value, def, cnxn));
        }
        return body.build();
    }
}
