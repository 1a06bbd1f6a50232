/*
 * Turns a REST result set's column definitions and a query filter into one POST request. process
 * resets the per-call state, then seeds each column as either a header default or a body parameter
 * default. It next visits the filter tree so filter values overwrite those defaults, and finally
 * folds the parameter map into a JSON body through JsonPathSegment. Set operations and
 * intentionally empty filters null both maps, which suppresses headers and body. The maps and
 * rootType are instance fields shared by process and the visit methods, so one instance serves one
 * process call at a time.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.POJONode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.util.RawValue;
import org.apache.http.entity.ContentType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.RootType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ColumnFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.GroupQuery;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.InFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IntentionallyEmptyFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IntersectPrecedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IsFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ListQuery;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.MaxusPrecedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.MinusPrecedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.Precedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.SetPrecedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.JsonEncoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ParameterBuilder extends QueryVisitor implements RequestProcessor {
	protected final PxRestSession connection;
	/**
	 * Body values keyed by slash-separated JSON path. Visits can null this field, and then process
	 * builds no body.
	 */
	private Map<String, ValueAccumulator> parameters;
	/**
	 * Header defaults for header columns, overwritten by matching filters. Null after an
	 * unmappable visit, and then no headers are set.
	 */
	private Map<String, String> headers;

	/**
	 * Root type pinned by the first filter resolved in this process call. Later columns take user
	 * values only from filters on the same root. process resets it to null.
	 */
	private RootType rootType = null;

	public ParameterBuilder(PxRestSession connection) {
		this.connection = connection;
	}

	/**
	 * The name may carry a ",format" suffix after a top-level comma; callers strip it, and the
	 * filter visits use it as the custom format.
	 */
	private static String getParamName(RestField field, int clauseIndex) {
		return field.getFilterValue(clauseIndex);
	}

	// Flattens a JSON tree into slash-separated parameter paths.
	private void flattenNode(String name, JsonNode node, DataType t, boolean isNullIncluded) {
		if (node == null || t == null) {
			return;
		}

		// Example: {"a":{"b":1}} with an empty name gives the key "a/b" with text "1". A nested
		// object under "a" recurses with "a" as the prefix.
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> entry = it.next();

			String childName = entry.getKey();
			if (!StringUtils.isEmpty(name)) {
				childName = name + '/' + childName;
			}

			JsonNode childNode = entry.getValue();

			if (childNode.isContainerNode()) {
				boolean isArray = childNode.isArray();

				int childrenCount = childNode.size();
				if (childrenCount > 0) {

					// Every element of a non-empty array is stored under the same childName[0]
					// key, and object elements recurse with that key as their prefix.
					if (isArray) {
						childName = childName + "[0]";
					} else {
						flattenNode(childName, childNode, t, isNullIncluded);
					}

					for (int index = 0; isArray && index < childrenCount; index++) {
						JsonNode element = childNode.get(index);
						if (element.isValueNode()) {
							parameters.put(childName, new ValueAccumulator(element.asText(), t));
						} else {
							flattenNode(childName, element, t, isNullIncluded);
						}
					}
				} else {
					// Empty containers are kept only when nulls are included. They are stored as
					// literal {} or [] with a null type, so toJsonNode embeds them raw rather than
					// as quoted text.
					if (isNullIncluded) {

						String value = "{}";
						if (isArray) {
							value = "[]";
						}
						ValueAccumulator acc = new ValueAccumulator(value, null);
						parameters.put(childName, acc);
					}
				}
			} else {
				if (childNode.isValueNode()) {
					ValueAccumulator acc = new ValueAccumulator(childNode.asText(), t);
					parameters.put(childName, acc);
				}
			}
		}
	}

	/**
	 * Seeds a body parameter for a column with no JSON mapping. Clause 30 is preferred and gives a
	 * list accumulator, which is empty when the default is null; clause 21 gives a single value.
	 * The format suffix is dropped, and an existing entry is never replaced, so the first column
	 * mapped to a name wins.
	 */
	void putDefaultParam(RestField rf) {
		String symbol = null;
		ValueAccumulator acc = null;
		if (rf.hasFilterValue(30)) {

			symbol = getParamName(rf, 30);

			LinkedList<String> values = new LinkedList<>();
			String defaultValue = defaultValueOf(rf, 30);
			if (defaultValue != null) {
				values.add(defaultValue);
			}
			acc = new ValueAccumulator(values, rf.getDataType());
		} else if (rf.hasFilterValue(21)) {

			symbol = getParamName(rf, 21);

			String defaultValue = defaultValueOf(rf, 21);
			acc = new ValueAccumulator(defaultValue, rf.getDataType());
		}

		if (symbol == null) {
			return;
		}

		int comma = QueryParamCollector.indexOfTopLevelComma(symbol);
		if (comma > -1) {
			symbol = symbol.substring(0, comma);
		}

		Object oldObj = parameters.get(symbol);
		if (oldObj == null) {
			parameters.put(symbol, acc);
		}
	}

	protected String defaultValueOf(Column col, int clauseIndex) {
		// For clause 21 on a boolean column the default is always "false", whatever default the
		// column declares.
		if (21 == clauseIndex &&
				col.getDataType().isBoolean()) {
			return Boolean.FALSE.toString();
		}

		return col.getDefaultValue();
	}

	/**
	 * Applies one column's mapping and returns the updated initialized flag. A Replace column
	 * clears everything collected so far and sets the flag, and after that every non-Replace
	 * column is skipped. Example: columns A(None), B(Replace), C(Json): A seeds its default, B
	 * wipes it and flattens its own JSON, and C adds nothing.
	 */
	private boolean applyParameter(RestField rf, String userValue, boolean init) {
		if (rf == null) {
			return init;
		}

		boolean update = true;

		MappingMode mode = rf.getPostParameter();
		if (mode == MappingMode.Replace) {
			init = true;
			parameters.clear();
		} else {
			if (init) {
				update = false;
			}
		}

		if (update) {
			if (mode != MappingMode.None) {
				// A non-empty user value replaces the field's default JSON. The chosen text must
				// parse as JSON, or the IOException is rethrown wrapped in an ApiException.
				String jsonFragment = rf.getDefaultValue();
				if (!StringUtils.isEmpty(userValue)) {
					jsonFragment = userValue;
				}

				JsonNode node = null;
				try {
					node = StringUtils.MAPPER.readTree(jsonFragment);
				} catch (IOException ex) {
					throw ApiException.wrap(ex);
				}

				flattenNode(null, node, rf.getDataType(), rf.isNullIncluded());
			} else {
				putDefaultParam(rf);
			}
		}

		return init;
	}

	/**
	 * Walks filter, then column metadata, then column meta, then root type, and returns null as
	 * soon as any link is missing.
	 */
	private RootType findRootType(QueryContext filter) {
		RootType t = null;
		ColumnMetadata cm = null;
		ColumnMeta ci = null;

		boolean okay = true;
		if (filter == null) {
			okay = false;
		}

		if (okay) {
			cm = filter.getColumnMetadata();
			if (cm == null) {
				okay = false;
			}
		}

		if (okay) {
			ci = cm.getColumnMeta();
			if (ci == null) {
				okay = false;
			}
		}

		if (okay) {
			t = ci.getRootType();
		}

		return t;
	}

	// Searches the group recursively for the first column filter on the given root type.
	private ColumnFilter findMatchingLeaf(RootType t, GroupQuery group) {
		ColumnFilter filter = null;

		boolean okay = true;
		if (t == null || group == null) {
			okay = false;
		}

		if (okay) {
			int cnt = group.getChildCount();
			// Depth-first in child order; the loop stops at the first match, so earlier children
			// win over later ones.
			for (int index = 0; filter == null && index < cnt; index++) {
				QueryContext c = group.getChild(index);
				if (c instanceof GroupQuery) {
					filter = findMatchingLeaf(t, (GroupQuery) c);
				} else if (c instanceof ColumnFilter) {
					ColumnFilter cf = (ColumnFilter) c;
					RootType filterT = findRootType(cf);
					if (t.compare(filterT) == 0) {
						filter = cf;
					}
				}
			}
		}

		return filter;
	}

	/**
	 * Returns the filter's value as text, but only when the column's root type compares equal to
	 * the pinned rootType. The first call pins rootType from its own filter. Returns null if the
	 * column, filter, either root type or the filter value is missing.
	 */
	private String resolveValue(ColumnMeta col, ColumnFilter filter) {
		String value = null;
		RootType colRootType = null;

		boolean okay = true;
		if (col == null || filter == null) {
			okay = false;
		}

		if (okay) {
			if (rootType == null) {
				rootType = findRootType(filter);
			}

			if (rootType == null) {
				okay = false;
			}
		}

		if (okay) {
			colRootType = col.getRootType();
			if (colRootType == null) {
				okay = false;
			}
		}

		if (okay) {
			okay = (colRootType.compare(rootType) == 0);
		}

		if (okay) {
			Object v = filter.getValue(connection, col.getValueType());
			if (v == null) {
				okay = false;
			} else {

				value = v.toString();
			}
		}

		return value;
	}

	@Override
	public List<QueryRequest> process(QueryRequest parent, RestResultSet rs, QueryContext filter) {
		List<QueryRequest> dependants = new LinkedList<QueryRequest>();

		String userValue = null;
		boolean initialized = false;

		// Fresh maps and a cleared rootType on every call keep values from a previous result set
		// out of this request.
		headers = new HashMap<>();
		parameters = new HashMap<>();

		rootType = null;

		RestRequest req = new RestRequest(HttpMethod.POST, parent);

		ResultMetadata mt = rs.getQuery().getMetadata();
		ColumnMetadata[] cols = mt.getColumns();
		for (ColumnMetadata col : cols) {

			RestField rf = (RestField) col.getColumnMeta();

			// Header columns never enter the body. Their name comes from clause 21 without the
			// format suffix, and their default value is "false" for booleans.
			if (rf.isHeader()) {
				String paramName = getParamName(rf, 21);
				int comma = paramName == null ? -1 : QueryParamCollector.indexOfTopLevelComma(paramName);
				if (comma > -1) {
					paramName = paramName.substring(0, comma);
				}
				if (rf.getDataType().isBoolean()) {
					headers.put(paramName, Boolean.FALSE.toString());
				} else
					headers.put(paramName, rf.getDefaultValue());
				continue;
			}

			userValue = null;
			// Only mapped columns look for a user value. A GroupQuery is narrowed to the first
			// leaf on this column's root type, and a non-filter source leaves userValue null.
			if (rf.getPostParameter() != MappingMode.None) {
				QueryContext source = filter;
				if (source instanceof GroupQuery) {
					// The narrowed filter is used for this column only; the original is kept for
					// later columns and for the visit below.
					source = findMatchingLeaf(rf.getRootType(), (GroupQuery) source);
				}

				if (source instanceof ColumnFilter) {
					ColumnFilter cf = (ColumnFilter) source;
					userValue = resolveValue(rf, cf);
				}
			}
			initialized = applyParameter(rf, userValue, initialized);
		}

		JsonNode body = null;
		// Visiting after the defaults exist lets filter values overwrite them; the visit methods
		// only update names that were already seeded.
		if (filter != null) {

			filter.accept(this);
		}

		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {

				// Null header values, for example from a column with no default, are not sent.
				if (entry.getValue() != null) {
					req.setHeader(entry.getKey(), entry.getValue());
				}
			}
		}

		if (parameters != null) {

			body = this.buildJsonBody(parameters, rs);
		}

		if (body != null) {
			req.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
			req.setBodyBytes(JsonEncoder.encode(body));
		}

		JsonTable table = (JsonTable) mt.getTable();
		// When no parameters were collected and the table does not opt out, an empty HashMap
		// prints as {}, so the request carries an empty JSON object.
		if (parameters != null && parameters.isEmpty() && body == null && !table.isOmitWhenEmpty()) {
			req.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
			req.setBodyBytes(parameters.toString().getBytes(StandardCharsets.UTF_8));
		}

		dependants.add(req);

		return dependants;
	}

	/**
	 * Skips empty accumulators and returns null when none remain. The first non-empty key decides
	 * whether the root is an array or an object. Because the map is a HashMap, that key follows
	 * hash order rather than column order.
	 */
	protected JsonNode buildJsonBody(Map<String, ValueAccumulator> accumulators, RestResultSet rs) {

		ContainerNode body = null;

		for (Map.Entry<String, ValueAccumulator> entry : accumulators.entrySet()) {

			ValueAccumulator acc = entry.getValue();
			if (acc.isEmpty()) {
				continue;
			}

			// A leading array index makes the body a JSON array instead of an object.
			if (body == null) {
				if (entry.getKey().startsWith("[") || entry.getKey().startsWith("/[")) {
					body = StringUtils.MAPPER.createArrayNode();
				} else {
					body = StringUtils.MAPPER.createObjectNode();
				}
			}

			JsonPathSegment.parse(entry.getKey()).resolve(body, this.toJsonNode(acc));
		}
		return body;
	}

	/**
	 * Character, date, time and timestamp values become quoted JSON strings. Everything else,
	 * including a null type, is embedded raw, so "42" stays a number and "{}" stays an object.
	 */
	protected JsonNode toJsonNode(ValueAccumulator acc) {

		if (acc == null) {
			return null;
		}

		DataType t = acc.getType();

		JsonNode target;
		if (t != null && (t.isCharacterType() || t.isDateType() || t.isTimeType() || t.isTimestampType())) {
			target = new TextNode(acc.value);
		} else {
			target = new POJONode(new RawValue(acc.value));
		}
		return target;
	}

	@Override
	public void visit(ListQuery list) {
		int cnt = list.getChildCount();
		for (int index = 0; index < cnt; index++) {
			QueryContext c = list.getChild(index);
			c.accept(this);
		}
	}

	@Override
	public void visit(Precedence precedence) {
		int cnt = precedence.getChildCount();
		for (int index = 0; index < cnt; index++) {
			QueryContext c = precedence.getChild(index);
			c.accept(this);
		}
	}

	@Override
	public void visit(ColumnFilter filter) {
		ColumnMetadata cm = filter.getOperand().getColumnMetadata();
		RestField rf = (RestField) cm.getColumnMeta();

		String clause = rf.getFilterValue(filter.getOperator());
		if (clause == null && filter.getOperator() == 21) {
			clause = rf.getFilterValue(30);
		}

		if (clause == null) {
			return;
		}

		Object filterValue = filter.getValue(this.connection, rf.getValueType());
		if (filterValue == null) {
			return;
		}

		String customFormat = null;

		int index = QueryParamCollector.indexOfTopLevelComma(clause);
		if (index > -1) {

			customFormat = clause.substring(index + 1);

			clause = clause.substring(0, index);
		}

		String value = ValueFormatter.formatValue(cm.getTypeCode(), filterValue, customFormat, false);
		ValueAccumulator acc = parameters.get(clause);
		if (acc == null) {

			if (headers.containsKey(clause)) {
				headers.put(clause, value);
			}
		} else {
			acc.set(value);
		}

		filter.getOperand().accept(this);
	}

	@Override
	public void visit(InFilter filter) {
		ColumnMetadata cm = filter.getOperand().getColumnMetadata();
		RestField rf = (RestField) cm.getColumnMeta();

		String clause = getParamName(rf, filter.getOperator());

		if (clause == null) {

			throw ApiException.forCode(9826);
		}

		Object[] filterValue = filter.getValues(connection, rf.getValueType());
		if (filterValue == null || filterValue.length == 0) {
			return;
		}

		String customFormat = null;

		int index = QueryParamCollector.indexOfTopLevelComma(clause);
		if (index > -1) {

			customFormat = clause.substring(index + 1);

			clause = clause.substring(0, index);
		}

		ValueAccumulator acc = parameters.get(clause);

		for (int i = 0; acc != null && i < filterValue.length; i++) {
			String value = ValueFormatter.formatValue(cm.getTypeCode(), filterValue[i], customFormat, false);
			acc.set(value);
		}

		filter.getOperand().accept(this);
	}

	// Set operations cannot be mapped to request parameters.
	@Override
	public void visit(SetPrecedence precedence) {
		parameters = null;
		headers = null;
	}

	@Override
	public void visit(IntersectPrecedence precedence) {
		parameters = null;
		headers = null;
	}

	@Override
	public void visit(MinusPrecedence precedence) {
		parameters = null;
		headers = null;
	}

	@Override
	public void visit(MaxusPrecedence precedence) {
		parameters = null;
		headers = null;
	}

	@Override
	public void visit(IsFilter filter) {
		RestField rf = (RestField) filter.getColumnMetadata().getColumnMeta();

		if (!rf.getDataType().isBoolean()) { return; }

		String clause = getParamName(rf, 21);
		if (clause == null) { return; }

		int index = QueryParamCollector.indexOfTopLevelComma(clause);
		if (index > -1) {

			clause = clause.substring(0, index);
		}

		ValueAccumulator acc = parameters.get(clause);
		if (acc == null) {

			if (headers.containsKey(clause)) {
				headers.put(clause, "true");
			}
		} else {
			acc.set("true");
		}
	}

	@Override
	public void visit(IntentionallyEmptyFilter filter) {
		parameters = null;
		headers = null;
	}
}
