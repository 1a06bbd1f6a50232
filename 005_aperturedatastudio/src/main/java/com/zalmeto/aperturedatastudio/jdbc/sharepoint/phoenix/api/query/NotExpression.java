package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

/** Not applied to one operand. */
public class NotExpression implements Expression {
    private final Expression operand;

    public NotExpression(Expression operand) {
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
