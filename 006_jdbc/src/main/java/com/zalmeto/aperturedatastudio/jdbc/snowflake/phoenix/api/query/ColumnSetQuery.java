/*
 * Pairs an inner query with the JoinRelation it was bound to; DelegatingQuery.wrapColumns builds
 * these during binding. BindingVisitor does nothing when it meets one, so binding does not descend
 * into its inner query.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * Wraps a query together with the metadata it was bound to.
 */
public class ColumnSetQuery extends DelegatingQuery {

	static String footprint = "$Revision$";

	private final JoinRelation spec;

	public ColumnSetQuery(QueryNode inner, JoinRelation spec) {
		super(33, inner);
		this.spec = spec;
	}

	@Override
	public void accept(QueryVisitor visitor) throws SqlException {
		visitor.accept(this);
	}

	public JoinRelation getSpec() {
		return spec;
	}

	@Override
	public QueryNode copy() {
		// The inner query is deep-copied, but the same spec object is shared with the original.
		return new ColumnSetQuery(getInner().copy(), spec);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
