package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/** A field tested against a list of values. */
public class InExpression implements Expression {
    private final Expression operand;
    private final Object[] values;

    public InExpression(Expression operand, Object... values) {
        this.operand = operand;
        this.values = values;
    }

    public Expression getOperand() {
        return operand;
    }

    /** The values of the list, in the context of the connection, as the given type. */
    public Object[] evaluateValues(Object context, Object valueType) {
        return values.clone();
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
