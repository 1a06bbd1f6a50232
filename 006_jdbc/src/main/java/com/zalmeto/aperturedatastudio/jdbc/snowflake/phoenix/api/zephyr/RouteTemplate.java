/*
 * Parses route strings of the form "[verb or IDENTITY] path [suffix]" and expands paths holding
 * {placeholder} tokens into concrete routes. expand starts from the template's single path. Each
 * recursion level then takes one column's values, or one named path value, and substitutes them
 * into every current path, so the results form the cross product of all values. Each finished path
 * becomes a new RouteTemplate that keeps the template's method, suffix and flags, plus a map from
 * each substituted column to its resolved value. The verb list used by parse is built in the
 * static block from IDENTITY and every ExecutionState name.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ExecutionState;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class RouteTemplate {

	private final ExecutionState httpMethod;
	private final String path;
	/**
	 * Null on parsed templates; only the copies that expandRecursive builds carry it, taken from
	 * their PathExpansion.
	 */
	private Map<Column, Object> map;
	private final String suffix;
	private final boolean identity;
	/**
	 * True only when the route is neither inline nor identity and its placeholder set is non-null
	 * and empty.
	 */
	private final boolean unrestricted;

	public RouteTemplate(AbstractDriver source, String route, boolean inline) {
		// With cribRoute false, placeholders comes back as EMPTY_SET when the path has no '{' and
		// as null otherwise.
		ParsedRoute pr = parse(source, route, false);
		this.httpMethod = pr.method;
		this.path = pr.uriPath;
		this.suffix = pr.suffix;
		this.identity = (inline || pr.identity);
		// Example: "GET /items" with inline false gives EMPTY_SET, so unrestricted is true;
		// "/items/{id}" gives null placeholders, so it is false.
		this.unrestricted = (!inline && !pr.identity && pr.placeholders != null && pr.placeholders.isEmpty());
	}

	public RouteTemplate(ParsedRoute pr) {
		this.httpMethod = pr.method;
		this.path = pr.uriPath;
		this.suffix = pr.suffix;
		this.identity = pr.identity;
		// When pr comes from parse with cribRoute true, placeholders holds the names that were
		// found, so this is true when the path has no brace pair.
		this.unrestricted = (!pr.identity && pr.placeholders != null && pr.placeholders.isEmpty());
	}

	public static ParsedRoute parse(AbstractDriver source, String route, boolean cribRoute) {

		route = route.trim();
		// The code below reads at most three of the parts: an optional verb, the path and an
		// optional suffix.
		String[] parts = StringUtils.split(route, 0, ' ', 3, true);
		int requestVerb = -1; // -1 unknown, 0 IDENTITY, 1+ verb ordinal
		boolean identity = false;
		String suffix = null;
		int pos = 0;
		// A verb is looked for only when there are at least two parts, so a lone token such as
		// "GET" is taken as the path. The match ignores case because the token is upper-cased
		// first.
		if (parts.length > 1) {
			// Index 0 in methodNames is IDENTITY and index i+1 is the ExecutionState with ordinal
			// i, so a verb's index is one more than its ordinal.
			requestVerb = StringUtils.indexOfToken(methodNames, parts[pos].toUpperCase(), ',');
			if (requestVerb > -1) {
				pos += 1;
			}
		}
		// IDENTITY uses GET's ordinal and sets the identity flag; other verbs drop the IDENTITY
		// offset of one.
		if (requestVerb == 0) {
			requestVerb = getOrdinal;
			identity = true;
		}
		else if (requestVerb > 0)
			requestVerb -= 1;
		// When the first token was not a verb, it is the path and the next token is the suffix.
		// Example: "/a results" gives path "/a" and suffix "results".
		String path = parts[pos++];
		if (pos < parts.length)
			suffix = parts[pos];
		else {
			// With no suffix token, a ZephyrDialect source supplies getResults() as the suffix;
			// any other source leaves it null.
			if (source instanceof ZephyrDialect) {
				suffix = ((ZephyrDialect) source).getResults();
			}
		}

		int startBrace = path.indexOf('{');
		Set<String> placeholders = null;
		// Collects the text between each '{' and the next '}' after it. Example:
		// "/a/{id}/b/{name}" gives {"id", "name"}. A '{' with no later '}' ends the scan.
		if (cribRoute) {
			placeholders = new HashSet<String>();
			int endBrace = (startBrace == -1) ? -1 : path.indexOf('}', startBrace + 1);
			while (endBrace > -1) {
				String phText = path.substring(startBrace + 1, endBrace);
				placeholders.add(phText);
				startBrace = (startBrace == -1) ? -1 : path.indexOf('{', endBrace + 1);
				endBrace = (startBrace == -1) ? -1 : path.indexOf('}', startBrace + 1);
			}
		}
		else {
			if (startBrace == -1)
				placeholders = EMPTY_SET;
		}

		// requestVerb stays -1 only when no verb token was found, and then the method defaults to
		// GET.
		return new ParsedRoute(requestVerb == -1 ? ExecutionState.GET : ExecutionState.values()[requestVerb], path, suffix, placeholders, identity);
	}

	/**
	 * One path in progress during expansion, together with the column-to-value map gathered from
	 * the substitutions made so far.
	 */
	static class PathExpansion {

		public PathExpansion(String s) {
			uri = s;
		}

		public PathExpansion(AbstractPhoenixSession session, PathExpansion old, Column k, String placeholder,
				String replacement) {
			// String.replace changes every occurrence of the placeholder, not just the first.
			uri = old.uri.replace(placeholder, replacement);
			boolean identical = uri.equals(old.uri);
			// The map is copied rather than shared, because one old expansion feeds one new
			// expansion per value, and sibling expansions must not see each other's entries. A new
			// empty map is made only when this step actually substituted something.
			if (old.map != null) {
				map = new HashMap<Column, Object>(old.map);
			}
			else if (!identical) {
				map = new HashMap<Column, Object>();
			}
			if (!identical) {

				// The URI above already holds the raw replacement. Only the value stored in the
				// map loses a surrounding %00 pair, and only when the replacement is longer than
				// the column precision. Example: precision 2 and "%00ab%00" (length 8) give "ab".
				if (replacement.length() > k.getPrecision()) {
					if (replacement.length() >= 2 * NULL_PLACEHOLDER.length()
							&& replacement.startsWith(NULL_PLACEHOLDER) && replacement.endsWith(NULL_PLACEHOLDER)) {
						replacement = replacement.substring(NULL_PLACEHOLDER.length(),
								replacement.length() - NULL_PLACEHOLDER.length());
					}
				}
				DataValue dv = ValueFactory.INSTANCE.createString(k.getName(), replacement);
				// The replacement string is wrapped as a DataValue and converted through the
				// column's resolve before it is stored.
				map.put(k, k.resolve(session, dv));
			}
		}

		String uri;
		Map<Column, Object> map;
	}

	private RouteTemplate(RouteTemplate.PathExpansion pe, RouteTemplate t) {
		httpMethod = t.httpMethod;
		path = pe.uri;
		this.map = pe.map;
		suffix = t.suffix;
		identity = t.identity;
		unrestricted = t.unrestricted;
	}

	@Override
	public String toString() {
		return formatWithMethod(ExecutionState.GET);
	}

	/**
	 * The verb is written only when it differs from implicitVerb, and IDENTITY replaces any verb.
	 * Example: a POST route with implicit GET prints "POST /x suffix".
	 */
	public String formatWithMethod(ExecutionState implicitVerb) {

		StringBuilder buf = new StringBuilder();
		if (identity)
			buf.append("IDENTITY ");
		else if (httpMethod != implicitVerb) {
			buf.append(httpMethod).append(' ');
		}
		buf.append(path.replace("/*}", "}"));
		if (suffix != null)
			buf.append(' ').append(suffix);
		return buf.toString();
	}

	public ExecutionState getMethod() {
		return httpMethod;
	}

	public String uri() {
		return path;
	}

	public String getSuffix() {
		return suffix;
	}

	public boolean isIdentity() {
		return identity;
	}

	public boolean isUnrestricted() {
		return unrestricted;
	}

	public RouteTemplate[] expand(AbstractPhoenixSession session, DbTableMeta meta, Map<Column, String[]> colValues,
			Map<String, String> pathValues) {

		List<PathExpansion> paths = new LinkedList<PathExpansion>();
		paths.add(new PathExpansion(path));
		// Empty maps are turned into null so that the recursion's "nothing left" check sees them
		// as exhausted.
		return expandRecursive(session, meta, paths, (colValues == null || colValues.size() == 0) ? null : colValues,
				(pathValues == null || pathValues.size() == 0) ? null : pathValues);
	}

	public static final String NULL_PLACEHOLDER = "%00";

	private RouteTemplate[] expandRecursive(AbstractPhoenixSession session, DbTableMeta meta, List<PathExpansion> paths,
			Map<Column, String[]> colValues, Map<String, String> pathValues) {

		if (paths == null)
			return null;

		// Only the first path is checked. When it has no '{', every path at this level becomes a
		// finished template.
		if (paths.get(0).uri.indexOf('{') == -1) {
			RouteTemplate[] rt = new RouteTemplate[paths.size()];
			int pos = 0;
			for (PathExpansion p : paths) {
				rt[pos++] = new RouteTemplate(p, this);
			}
			return rt;
		}

		// Braces remain but no values are left, so the expansion yields null instead of partial
		// routes.
		if (colValues == null && pathValues == null)
			return null;

		Column k;
		String type;
		String[] values;
		// Column values are used before path values. One entry is taken per level, and the rest go
		// into a new map, so the caller's map is never changed.
		if (colValues != null) {
			Iterator<Entry<Column, String[]>> ui = colValues.entrySet().iterator();
			Entry<Column, String[]> ki = ui.next();
			k = ki.getKey();
			type = k.getValueType().serialize();
			values = ki.getValue();
			if (colValues.size() == 1)
				colValues = null;
			else {
				colValues = new HashMap<Column, String[]>();
				while (ui.hasNext()) {
					Entry<Column, String[]> next = ui.next();
					colValues.put(next.getKey(), next.getValue());
				}
			}
		}
		else {
			// For a path value, the key is the placeholder text and findPlaceholder maps it to a
			// column, which may be null.
			Iterator<Entry<String, String>> ui = pathValues.entrySet().iterator();
			Entry<String, String> ki = ui.next();
			type = ki.getKey();
			k = findPlaceholder(meta, type);
			values = new String[] { ki.getValue() };
			if (pathValues.size() == 1)
				pathValues = null;
			else {
				pathValues = new HashMap<String, String>();
				while (ui.hasNext()) {
					Entry<String, String> next = ui.next();
					pathValues.put(next.getKey(), next.getValue());
				}
			}
		}

		String sPath = '{' + type + '}';
		String tPath = (k == null) ? null : ('{' + k.getValueType().serialize() + '}');
		if (sPath.equals(tPath))
			tPath = null;
		boolean hasType = paths.get(0).uri.contains(sPath);
		boolean hasName = (tPath == null) ? false : paths.get(0).uri.contains(tPath);

		// Every path is combined with every value, for example 2 paths and 3 values give 6. If the
		// column is unknown or its token is absent, the entry is skipped and the same paths
		// recurse.
		if (k != null && (hasType || hasName)) {
			List<PathExpansion> expanded = new LinkedList<PathExpansion>();
			for (PathExpansion p : paths) {
				for (String val : values) {
					expanded.add(new PathExpansion(session, p, k, hasType ? sPath : tPath, val));
				}
			}
			return expandRecursive(session, meta, expanded, colValues, pathValues);
		}

		return expandRecursive(session, meta, paths, colValues, pathValues);
	}

	private Column findPlaceholder(DbTableMeta table, String type) {
		String typePlus;
		if (type.endsWith("/*")) {
			typePlus = type;
			type = type.substring(0, type.length() - 2);
		}
		else
			typePlus = type + "/*";
		Column match = null;
		for (Column c : table.getColumns2()) {
			if (c.getName().equalsIgnoreCase(type))
				return c;
			String colType = c.getValueType().serialize();
			if (match == null && (colType.equals(type) || colType.equals(typePlus)))
				match = c;
		}
		return match;
	}

	public Map<Column, Object> map() {
		return map;
	}

	private static final Set<String> EMPTY_SET = new PlaceholderSet<String>();

	private static final String methodNames;
	private static final int getOrdinal;

	static {
		// Builds "IDENTITY,<name>,<name>..." in ordinal order, which gives parse its offset of
		// one, and records GET's ordinal for IDENTITY routes.
		StringBuilder b = new StringBuilder().append("IDENTITY");
		int m = -1;
		for (ExecutionState em : ExecutionState.values()) {
			b.append(',').append(em.name());
			if (em == ExecutionState.GET)
				m = em.ordinal();
		}
		methodNames = b.toString();
		getOrdinal = m;
	}
}
