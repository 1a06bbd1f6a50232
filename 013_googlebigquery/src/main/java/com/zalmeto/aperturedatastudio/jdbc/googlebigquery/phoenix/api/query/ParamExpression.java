package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type.HSqlType;

/**
 * A comparison of a column with an operand: kind 21 (column = operand) or 27 (column LIKE
 * operand).
 */
public class ParamExpression implements QueryExpression {
	public static final int EQUALS = 21;
	public static final int LIKE = 27;

	private final int kind;
	private final ColumnMeta column;
	private final QueryExpression operand;

	public ParamExpression(int kind, ColumnMeta column, QueryExpression operand) {
		this.kind = kind;
		this.column = column;
		this.operand = operand;
	}

	@Override
	public int getKind() {
		return kind;
	}

	public ColumnMeta getColumn() {
		return column;
	}

	public QueryExpression getOperand() {
		return operand;
	}

	/**
	 * @return the operand's value converted to the column's type, or null for a null value
	 */
	public Object evaluate(ConnectionConfig config, HSqlType type) {
		Object value = operand instanceof ValueExpression ? ((ValueExpression) operand).getValue() : null;
		return value == null ? null : type.convert(value);
	}

	@Override
	public void accept(QueryVisitor visitor) {
		visitor.visit(this);
	}
}
