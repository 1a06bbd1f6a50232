package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/** IsNotNull applied to one operand. */
public class IsNotNullExpression implements Expression {
    private final Expression operand;

    public IsNotNullExpression(Expression operand) {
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
