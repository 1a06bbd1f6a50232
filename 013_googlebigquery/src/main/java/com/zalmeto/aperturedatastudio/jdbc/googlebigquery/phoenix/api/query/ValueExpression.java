package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query;

/**
 * A parameter (kind 34) or literal (kind 35) operand and its value.
 */
public class ValueExpression implements QueryExpression {
	public static final int PARAMETER = 34;
	public static final int LITERAL = 35;

	private final int kind;
	private final Object value;

	public ValueExpression(int kind, Object value) {
		this.kind = kind;
		this.value = value;
	}

	@Override
	public int getKind() {
		return kind;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public void accept(QueryVisitor visitor) {
		visitor.visit(this);
	}
}
