package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Visits query expressions. The base visitor records which expressions it has been shown, so
 * that parts of a filter handled elsewhere (for example bound into a request path) can be told
 * apart from those still to be applied.
 */
public class QueryVisitor {
	private final List<QueryExpression> visited = new ArrayList<>();

	public void visit(QueryExpression expression) {
		visited.add(expression);
	}
}
