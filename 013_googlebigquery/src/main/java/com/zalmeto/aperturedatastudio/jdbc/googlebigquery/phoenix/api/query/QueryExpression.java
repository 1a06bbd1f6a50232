package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query;

/**
 * A node of a query filter. Kinds: 21 equals, 27 LIKE, 28 AND-list, 34 parameter, 35 literal.
 */
public interface QueryExpression {
	int getKind();

	void accept(QueryVisitor visitor);
}
