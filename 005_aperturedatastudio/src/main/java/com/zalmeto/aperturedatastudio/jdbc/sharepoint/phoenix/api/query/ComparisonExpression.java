package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/**
 * A field compared with a value. Operators: 21 =, 22 &gt;=, 23 &gt;, 24 &lt;, 25 &lt;=, 26 &lt;&gt;,
 * 27 LIKE.
 */
public class ComparisonExpression implements Expression {
    public static final int EQ = 21;
    public static final int GE = 22;
    public static final int GT = 23;
    public static final int LT = 24;
    public static final int LE = 25;
    public static final int NE = 26;
    public static final int LIKE = 27;

    private final int operator;
    private final Expression operand;
    private final Object value;

    public ComparisonExpression(int operator, Expression operand, Object value) {
        this.operator = operator;
        this.operand = operand;
        this.value = value;
    }

    public int getOperator() {
        return operator;
    }

    public Expression getOperand() {
        return operand;
    }

    /** The value compared with, in the context of the connection, as the given type. */
    public Object evaluate(Object context, Object valueType) {
        return value;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
