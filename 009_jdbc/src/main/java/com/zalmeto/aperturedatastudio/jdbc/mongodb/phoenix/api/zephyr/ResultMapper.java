/*
 * Converts REST responses into string rows for a query and builds request bodies from parameter
 * values. parsePage reads next-page and total-count fields from a JSON page, then walkJsonPath
 * follows the query's display-name path down a stack of JSON nodes, and extractRow builds one row
 * per matched node. mapRows instead reads a CSV body with readCsvRecord, matching labels to
 * columns by position. populateObjectNode and buildMultipartBody go the other way, writing column
 * parameters into a JSON object or multipart form for insert and update requests.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.AbstractTypeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.DefaultZephyrConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

public class ResultMapper {

	/**
	 * Returns the number of nodes found at the end of the query's path, counted before the batch
	 * and row-limit window is applied; the rows go to the response's row list.
	 */
	public static int parsePage(final ZephyrConnection conn, final RestResponseHandler handler, final ApiResponse response, final HttpResponse requestBuilder) throws PhoenixException
	{
		final LogBuilder logger = conn.getLogBuilder();
		if (logger.isLoggable(Level.FINE))
		{
			logger.startLogMessage();
			response.logTo(logger, logger.isLoggable(Level.FINER));
			logger.log(Level.FINE, "parsePageFromJSON");
		}
		final ZephyrResponse k = (ZephyrResponse) handler;
		final SearchQuery query = (SearchQuery) handler.getSource();

		final String nextField = query.getQueryMeta().getNextParamName();
		String nextLink;
		if (nextField != null)
		{
			// A missing or empty next-page value marks this page as the last, so the response
			// handler is cancelled.
			nextLink = StringUtils.textOrDefault(StringUtils.findNode(response.getJson(), nextField), null);
			if (BoolUtils.isEmpty(nextLink))
			{
				k.cancel();
			}
		}

		final String totalField = query.getQueryMeta().getTotalResultsParam();
		if (totalField != null) {
			nextLink = StringUtils.textOrDefault(StringUtils.findNode(response.getJson(), totalField), null);
			// The total is passed on as raw text, or null when the field is absent.
			handler.getSource().setTotalResults(nextLink);
		}

		// The stack starts at the document root; each path step pushes its node so column paths
		// resolve against the current context.
		final Stack<JsonNode> stack = new Stack<JsonNode>();
		stack.push(response.getJson());

		final ArrayList<String[]> rows = k.getRows();
		return ResultMapper.walkJsonPath(stack, query.getDisplayName(), rows, query, handler.getResult(), conn, requestBuilder, 0);
	}

	public static int mapRows(ZephyrConnection conn, RestResponseHandler handler, ApiResponse response) throws PhoenixException {
		final ZephyrResponse k = (ZephyrResponse) handler;
		// One-slot pushback shared by every readCsvRecord call on this stream, holding a character
		// read past a carriage return.
		final int[] extraChar = new int[] { -1 };
		final boolean hasHeaders = k.getQuery().getQueryMeta().isCsvHeaders();

		String[] labels = null, values = null;
		String text;

		final InputStreamReader in;
		try
		{
			in = new InputStreamReader(response.getBody(), StringUtils.CHARSET);
			if (hasHeaders)
			{
				labels = readCsvRecord(in, extraChar);
			}
			else
			{
				// Without a header record the labels come from the query's comma-separated root
				// value, and columns match on their path instead.
				labels = StringUtils.split((CharSequence) k.getQuery().getRootValue(), ',');
			}
		}
		catch (IOException e)
		{
			/* trigger event */
			text = k.getRequestUri().toString();
			conn.getEngine().onError(text, e, response.getDuration());

			throw conn.getZephyrError().socketError(e, "I/O Error in mapping CSV/REST labels", "[mode=CSV][row=header][uri=" + k.getRequestUri() + ']', false);
		}

		// Maps each column to its field position, or -1 when no label matches, which leaves that
		// cell null.
		final int[] rowIndex = new int[k.getQuery().getFieldCount()];
		String key;

		Arrays.fill(rowIndex, -1);
		for (int columnIndex = 0;columnIndex < k.getQuery().getFieldCount();columnIndex++) {
			final ZephyrColumn col = (ZephyrColumn) k.getQuery().getColumnMetas()[columnIndex].getColumn();
			if (hasHeaders) {
				// The key falls back from CSV header to label to name.
				key = col.getCsvHeader();
				if (key == null) {
					key = col.getLabel();
				}
				if (key == null) {
					key = col.getName();
				}
			} else {
				key = col.getPath();
			}
			// The loop does not stop at a match, so when a label repeats the last position wins.
			for (int headerIndex = 0;headerIndex < labels.length;headerIndex++) {
				if (labels[headerIndex].equals(key)) {
					rowIndex[columnIndex] = headerIndex;
				}
			}
		}

		long rowCount = 1;
		while (true) {
			try {
				values = readCsvRecord(in, extraChar);
				// Only end of stream yields an empty record; a blank line gives one empty field
				// and so still adds a row.
				if (values.length == 0) 
				{
					return k.getRows().size();
				}
				final String[] row = new String[k.getQuery().getFieldCount()];
				for (int columnIndex = 0;columnIndex < k.getQuery().getFieldCount();columnIndex++) {
					// Records shorter than the label row leave the missing cells null.
					if (rowIndex[columnIndex] != -1 && rowIndex[columnIndex] < values.length) {
						row[columnIndex] = values[rowIndex[columnIndex]];
					}
				}
				k.getRows().add(row);
				rowCount++;
			}
			catch (IOException e)
			{
				/* trigger event */
				text = k.getRequestUri().toString();
				conn.getEngine().onError(text, e, response.getDuration());

				throw conn.getZephyrError().socketError(e, "I/O Error in mapping CSV/REST relative row " + rowCount, "[mode=CSV][row=" + rowCount + "][uri=" + k.getRequestUri() + ']', false);
			}
		} /* end-while */

	}

	/**
	 * Reads one CSV record and returns its fields. Quote characters only toggle quoting and are
	 * never kept, so a,"b,c" yields a and b,c, and a doubled quote adds nothing. A record ends at
	 * LF, CR or CR LF outside quotes; a character read after a lone CR waits in extraChar for the
	 * next call. At end of stream a trailing empty field is dropped, so an exhausted stream
	 * returns no fields.
	 */
	static String[] readCsvRecord(final Reader in, final int[] extraChar) throws IOException
	{
		final ArrayList<String> values = new ArrayList<String>();
		// null marks the end of the record
		Boolean inQuotes = false;
		// inQuotes is true or false while scanning and null once the record is complete, which
		// ends the loop.
		int charCode;
		final StringBuilder buffer = new StringBuilder();

		while (inQuotes != null)
		{
			/* read character from input pipe */
			if (extraChar[0] == -1)
			{
				charCode = in.read();
			}
			else
			{
				charCode = extraChar[0];
				extraChar[0] = -1;
			}

			/* switch-statement to process text */
			switch (charCode)
			{
			case -1: /* end-of-stream */
				if (buffer.length() > 0)
				{
					values.add(buffer.toString());
				}
				inQuotes = null;
				break;

			case 34: /* quotation marks */
				inQuotes = !inQuotes;
				break;

			case 44: /* comma */
				if (inQuotes)
				{
					buffer.append((char) charCode);
				}
				else
				{
					values.add(buffer.toString());
					buffer.setLength(0);
				}
				break;

			case 10: /* line-feed */
				if (inQuotes)
				{
					buffer.append((char) charCode);
				}
				else
				{
					values.add(buffer.toString());
					inQuotes = null;
				}
				break;

			case 13: /* carriage-return */
				if (inQuotes)
				{
					buffer.append((char) charCode);
				}
				else
				{
					// Reads one character ahead to swallow the LF of a CR LF pair.
					charCode = in.read();

					if (charCode != '\n')
					{
						extraChar[0] = charCode;
					}
					values.add(buffer.toString());
					inQuotes = null;
				}
				break;

			default:
				buffer.append((char) charCode);
				break;
			}
		}

		return values.toArray(new String[0]);
	}

	/**
	 * Follows a slash-separated path from the node on top of the stack, with "." meaning the
	 * current node. Each step pushes its node, and cloned marks that this call must pop it again,
	 * keeping the stack balanced for the caller. Intermediate arrays are walked element by
	 * element, each element replacing the top of the stack, with rowCount raised by one per array
	 * level. Returns the count of leaf nodes found, or 0 when a step is missing.
	 */
	private static int walkJsonPath(final Stack<JsonNode> stack, final String pathLevel, final ArrayList<String[]> rows, final SearchQuery query, final QueryResult result, final ZephyrConnection conn, final HttpResponse response, int rowCount) throws PhoenixException
	{
		int startAmount = 0;
		final JsonNode value = stack.peek();
		boolean cloned = false;

		final int separator = pathLevel.indexOf('/');
		if (separator == -1)
		{
			/* we have our local context */
			JsonNode localContext = value;
			if (!pathLevel.equals("."))
			{
				localContext = value.get(pathLevel);
				// A missing field returns before anything is pushed, so no pop is needed here.
				if (localContext == null) return 0;

				cloned = true;
				stack.push(localContext);
			}
			else
			{
				cloned = false;
			}
			if (localContext == null || localContext instanceof NullNode)
			{
				if (cloned)
				{
					stack.pop();
				}
				return startAmount;
			}
			if (localContext.isArray())
			{
				startAmount += localContext.size();
				result.updateMaxRowCount(rowCount + 1);
				// Only elements from the batch size up to the smaller of array size and row limit
				// become rows; for 10 elements, batch size 2 and limit 5, elements 2 to 4 are
				// extracted while 10 is still counted.
				final int min = result.getBatchSize();
				final int max = Math.min(startAmount, result.getRowLimit());
				for (int x = min; x < max; x++)
				{
					if (cloned)
					{
						// The array itself was pushed, so each element replaces it on top instead
						// of being pushed again.
						stack.set(stack.size() - 1, localContext.get(x));
					}
					else
					{
						stack.push(localContext.get(x));
					}
					extractRow(stack, rows, query, conn, response);
					if (!cloned)
					{
						stack.pop();
					}
				}
				result.onComplete();
			}
			else
			{
				// A single object yields one row.
				startAmount++;
				extractRow(stack, rows, query, conn, response);
			}
		}
		else
		{
			/* get parent node and walk deeper down the tree */
			final JsonNode localContext = value.get(pathLevel.substring(0, separator));
			if (localContext == null) return 0;

			cloned = true;
			stack.push(localContext);
			final String newPath = pathLevel.substring(separator + 1);
			if (localContext.isArray())
			{
				for (int j = 0; j < localContext.size(); j++)
				{
					if (cloned)
					{
						stack.set(stack.size() - 1, localContext.get(j));
					}
					else
					{
						stack.push(localContext.get(j));
					}
					result.updateMaxRowCount(rowCount + 1);
					// Each element of an intermediate array is walked on its own, one level deeper
					// in rowCount.
					startAmount += walkJsonPath(stack, newPath, rows, query, result, conn, response, (rowCount + 1));
					if (!cloned)
					{
						stack.pop();
					}
				}
			}
			else
			{
				startAmount += walkJsonPath(stack, newPath, rows, query, result, conn, response, rowCount);
			}
		}
		if (cloned)
		{
			stack.pop();
		}
		return startAmount;
	}

	/**
	 * Builds one row with a cell per query column from the node on top of the stack, using the
	 * whole stack for path lookups, and appends it to rows.
	 */
	static void extractRow(final Stack<JsonNode> stack, final ArrayList<String[]> rows, final SearchQuery query, final ZephyrConnection conn, final HttpResponse response) throws PhoenixException
	{
		String key, value;
		final Map<String, String> queryDefaults = conn.getDefaultQueryOptions();
		final Map<ColumnMetadata2, Object> typed;
		JsonNode dataNode = stack.peek();
		final int length = query.getFieldCount();
		typed = query.getValues();
		JsonNode columnNode;
		final String[] row = new String[length];
		int localIndex = 0;
		for (int index = 0;index < length;index++)
		{
			final ColumnMetadata2 metaColumn = query.getColumnMetas()[index];
			final ZephyrColumn col = (ZephyrColumn) metaColumn.getColumn();
			// "?" in a column path becomes the column index, so "items/?" for column 2 is read as
			// "items/2".
			key = col.getPath().replace("?", "" + index);
			if (col.isEchoed())
			{
				// Echoed columns repeat the bound query value in native form, else the
				// connection's default option for that column, else stay null.
				if (typed.containsKey(metaColumn))
				{
					row[index] = (String) col.getConverter().convertToNative(typed.get(metaColumn), (NativeMetaField) col, (RestSession) conn);
				}
				else if (queryDefaults != null)
				{
					row[index] = queryDefaults.get(col.getMetaPath().toUnquotedString());
				}
			}
			else if (col.fromHttpHeader())
			{
				final Header hdr = response.getFirstHeader(col.getPath());
				row[index] = hdr == null ? null : hdr.getValue();
			}
			else if (col.fromHttpContent())
			{
				// Content columns take the text of the current node when the HTTP response has an
				// entity.
				row[index] = response.getEntity() == null ? null : dataNode.asText();
			}
			else
			{
				columnNode = null;
				
				// Columns with width -1 are not read and stay null.
				if (query.getColumnWidth(index) != -1) {

					if (dataNode.isArray()) {
						// For an array node, columns take elements in order; localIndex advances
						// only for columns that reach this branch.
						columnNode = dataNode.get(localIndex++);
					} else {
						columnNode = StringUtils.resolvePath(stack, key);
					}
				}

				if (columnNode == null || columnNode instanceof NullNode)
				{
					row[index] = null;
				}
				else if (col.getNativeType().isArray())
				{
					// Array values become comma-joined text, so [1,"a"] gives 1,a.
					row[index] = ResultMapper.joinArray((ArrayNode) columnNode);
				}
				else if (col.getNativeType().isHash())
				{
					// Objects become key=value pairs with values as JSON text, so {"a":"x"} gives
					// a="x".
					row[index] = ResultMapper.flattenObject(columnNode);
				}
				else if (col.getNativeType().getAccessor() == DefaultZephyrConverter.DEFAULT)
				{
					// Default-accessor columns keep the JSON text, so strings keep their quotes.
					value = columnNode.toString();
					row[index] = value;

				}
				else
				{
					// check if column value is float/double to allow for correct
					// conversion from exponent notation to decimal notation.
					if (columnNode instanceof DoubleNode)
					{
						row[index] = columnNode.decimalValue().toString();
					}
					else
					{
						row[index] = columnNode.asText();
					}
				}
			}
		} /* end-for */
		rows.add(row);
	}

	private static String joinArray(ArrayNode node) {

		int count = node.size();
		JsonNode item;
		final StringBuilder str = new StringBuilder();
		for (int x = 0; x < count; x++) {
			if (x > 0) {
				str.append(',');
			}

			item = node.get(x);
			str.append(item.asText());
		}

		return str.toString();
	}

	private static String flattenObject(JsonNode node) {
		final StringBuilder str = new StringBuilder();
		final Iterator<Map.Entry<String, JsonNode>> entries = node.fields();
		Map.Entry<String, JsonNode> entry;
		while (entries.hasNext()) {
			entry = entries.next();
			if (str.length() > 0) {
				str.append(',');
			}

			str.append(entry.getKey()).append('=').append(entry.getValue());
		}

		return str.toString();
	}

	/**
	 * Writes each writable parameter into objectNode at its column path, and returns true when
	 * some column holds long data, which this method leaves out. params is indexed the same as
	 * metaColumns.
	 */
	static boolean populateObjectNode(final ObjectNode objectNode, final ZephyrConnection conn,
			final ColumnMetadata2[] metaColumns, final int startIndex, final Object[] params, final RequestType verb)
			throws PhoenixException {

		boolean canHaveLongData = false;
		for (int index = 0; index < metaColumns.length; index++) {
			final ZephyrColumn col = (ZephyrColumn) metaColumns[index].getColumn();
			// Skipped: echoed, generated and header columns, and columns the verb may not set.
			if (col.isEchoed() || col.isGenerated() || col.fromHttpHeader()
					|| (verb == RequestType.INSERT && !col.isCreateable())
					|| (verb == RequestType.UPDATE && !col.isUpdateable())) {
				continue;
			}
			if (col.getNativeType().isLongData()) {
				canHaveLongData = true;
				continue;
			}

			final Object param = params[index];
			ObjectNode current = objectNode;
			String entity = col.getPath();
			ObjectNode childNode;

			// Each slash-separated section becomes a nested object, created on first use and
			// reused after, so "a/b/c" sets c inside a.b.
			int separator = entity.indexOf('/');
			while (separator > -1) {
				String section = entity.substring(0, separator);
				entity = entity.substring(separator + 1);

				separator = entity.indexOf('/');

				childNode = ((ObjectNode) current.get(section));
				if (childNode == null)
					current = current.putObject(section);
				else
					current = childNode;
			}

			// A null value on a mandatory column fails; otherwise updates write an explicit JSON
			// null, while inserts omit the field.
			if (param == null) {
				if (col.isMandatory()) {
					throw conn.getZephyrRequest().getErrorHandler().missingValue(null, col.getName());
				} else if (verb != RequestType.INSERT) {
					current.set(entity, (JsonNode) null);
				}
				continue;
			}
			final AbstractTypeConverter converter = col.getConverter();

			// Numeric and boolean types go through typed converter calls so the JSON holds real
			// numbers and booleans; every other type is written as native string text.
			switch (col.getHSqlType().typeCode) {
			case 25: /* BIGINT */
				current.put(entity, converter.toLong(param, col, conn));
				break;

			case java.sql.Types.DECIMAL:
				current.put(entity, converter.toBigDecimal(param, col, conn));
				break;

			case java.sql.Types.BOOLEAN:
				current.put(entity, converter.toBoolean(param, col, conn));
				break;

			case java.sql.Types.DOUBLE:
				current.put(entity, converter.toDouble(param, col, conn));
				break;

			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.TINYINT:
				current.put(entity, converter.toInt(param, col, conn));
				break;

			default:
				current.put(entity, (String) converter.convertToNative(param, col, conn));
			}
		}
		return canHaveLongData;
	}

	/**
	 * Build the request body as form-content-type
	 */
	static HttpEntity buildMultipartBody(ZephyrConnection conn, ColumnMetadata2[] fields, int startIndex, Object[] params, RequestType verb) throws PhoenixException {

		// Applies the same skip rules as populateObjectNode, but passes every remaining field to
		// the converter with no null or long-data check and adds it as a text part.
		final MultipartEntityBuilder entity = MultipartEntityBuilder.create();

		for (int i = 0; i < fields.length; i++) {
			final ZephyrColumn field = (ZephyrColumn) fields[i].getColumn();

			if (field.isEchoed() || field.isGenerated() || field.fromHttpHeader() || (verb == RequestType.INSERT && !field.isCreateable()) || (verb == RequestType.UPDATE && !field.isUpdateable())) {
				continue;
			}

			Object param = params[i];

			String name = field.getName();
			// Part names keep only the first letter upper case, so "firstName" becomes
			// "Firstname".
			name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();

			final AbstractTypeConverter converter = field.getConverter();
			final String value = (String) converter.convertToNative(param, field, conn);
			entity.addTextBody(name, value);
		}

		return entity.build();
	}
}
