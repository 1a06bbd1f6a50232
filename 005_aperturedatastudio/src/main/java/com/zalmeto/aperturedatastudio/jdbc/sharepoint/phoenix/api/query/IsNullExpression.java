package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/** IsNull applied to one operand. */
public class IsNullExpression implements Expression {
    private final Expression operand;

    public IsNullExpression(Expression operand) {
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
