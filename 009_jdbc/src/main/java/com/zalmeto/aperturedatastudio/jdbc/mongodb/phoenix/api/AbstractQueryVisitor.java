/*
 * Resolves a nested select into parsed requests by delegating each lookup to the subclass's
 * fetchWithOptions. The first attempt passes an empty option map. If that returns null, a second
 * attempt passes the session's default query options plus one entry for each column that has a
 * default value. A null result after both attempts either throws a path error or comes back as
 * null, and an empty array is also turned into null. Every query-node visit is a no-op here, so
 * subclasses override only the nodes they care about.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AliasNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AndNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.OrNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ListNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.MetadataRefNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ParenNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ProjectionNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.SortNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.TypedNamedExpr;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ParsedRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractQueryVisitor extends QueryVisitor {

	/**
	 * Option map for the first attempt, shared by every instance; it holds no entries because
	 * nothing in this class adds to it.
	 */
	private final static Map<String, String> emptyOptions = new HashMap<>();

	public final ParsedRequest resolveFirst(final RestSession connection, 
			final NestedSelect query, final Map<ColumnMetadata2, Object> filterValues, 
			final ParsedRequest[] selectedFields, boolean errorWhenMissing) {
		final ParsedRequest[] fields = this.resolveAll(connection, query, filterValues, 
			selectedFields, errorWhenMissing);
		// Keeps only the first resolved request, or returns null when resolveAll found none.
		return fields != null && fields.length != 0 ? fields[0] : null;
	}

	public final ParsedRequest[] resolveAll(final RestSession connection, 
			final NestedSelect query, final Map<ColumnMetadata2, Object> filterValues, 
			final ParsedRequest[] selectedFields, boolean errorWhenMissing) {
		ParsedRequest[] fields = this.fetchWithOptions(connection, query, 
			filterValues, selectedFields, emptyOptions);
		if (fields == null) {
			// Second attempt: each column with a non-null default adds an entry keyed by its
			// unquoted meta path, with the value taken from defaultValueOf.
			final Map<String, String> options = connection.getDefaultQueryOptions();
			for(final ColumnMetadata2 col: query.getTable().getColumns2())
				if(col.getDefaultValue() != null)
					options.put(col.getMetaPath().toUnquotedString(), this.defaultValueOf(col));
			fields = this.fetchWithOptions(connection, query, filterValues, 
				selectedFields, options);
		}
		// The error is raised only when both attempts returned null. An empty array never throws;
		// it is reported as null, like a miss without errorWhenMissing.
		if (fields == null) {
			if (errorWhenMissing) {
				throw connection.getError().pathError(query.getTable(), selectedFields);
			}
		} else if (fields.length == 0) {
			fields = null;
		}
		return fields;
	}

	/**
	 * Hook for subclasses to turn a column's default into option text; by default the raw default
	 * value is passed through.
	 */
	protected String defaultValueOf(final ColumnMetadata2 col) {
		return col.getDefaultValue();
	}

	/**
	 * Return null to mean "not found with these options", which makes resolveAll retry with
	 * defaults; an empty array means it resolved to nothing.
	 */
	protected abstract ParsedRequest[] fetchWithOptions(
			final RestSession connection, final NestedSelect query, 
			final Map<ColumnMetadata2, Object> filterValues, 
			final ParsedRequest[] selectedFields, final Map<String, String> options);

	/**
	 * True when the text holds a SQL LIKE wildcard (% or _) or a backslash escape, e.g. "a_b"
	 * gives true and "ab" gives false. src must not be null.
	 */
	protected static boolean containsWildcard(final String src) {
		for (int i = 0; i < src.length(); ++i) {
			final int c = src.charAt(i);
			if (c == '%' || c == '_' || c == '\\')
				return true;
		}
		return false;
	}
	
	@Override
	public void visit(AndNode node) {}
	@Override
	public void visit(OrNode node) {}
	@Override
	public void visit(FilterNode node) {}
	@Override
	public void visit(ListNode node) {}
	@Override
	public void visit(SortNode node) {}
	@Override
	public void visit(ProjectionNode node) {}
	@Override
	public void visit(ParenNode node) {}
	@Override
	public void visit(AliasNode node) {}
	@Override
	public void visit(MetadataRefNode node) {}
	@Override
	public void visit(TypedNamedExpr node) {}
}
