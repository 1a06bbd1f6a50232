package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

import java.util.Arrays;
import java.util.List;

/** Terms joined by AND. */
public class AndExpression implements Expression {
    private final List<Expression> terms;

    public AndExpression(Expression... terms) {
        this.terms = Arrays.asList(terms);
    }

    public int getTermCount() {
        return terms.size();
    }

    public Expression getTerm(int index) {
        return terms.get(index);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
