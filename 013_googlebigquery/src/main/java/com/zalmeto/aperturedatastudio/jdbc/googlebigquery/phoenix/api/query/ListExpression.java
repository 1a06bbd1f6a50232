package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query;

import java.util.Arrays;
import java.util.List;

/**
 * Expressions joined by AND (kind 28).
 */
public class ListExpression implements QueryExpression {
	public static final int AND = 28;

	private final List<QueryExpression> items;

	public ListExpression(QueryExpression... items) {
		this.items = Arrays.asList(items);
	}

	@Override
	public int getKind() {
		return AND;
	}

	public int size() {
		return items.size();
	}

	public QueryExpression get(int i) {
		return items.get(i);
	}

	@Override
	public void accept(QueryVisitor visitor) {
		visitor.visit(this);
	}
}
