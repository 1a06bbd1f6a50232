package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Assertions;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.AggregateExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.AndExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.ComparisonExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.Expression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.ExpressionVisitor;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.FieldExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.InExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.IsNotNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.IsNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.NotExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.OrExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.ReferenceExpression;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;

/**
 * Decides whether a filter can be written by ODataFilterWriter. The flag starts true and is only
 * ever set false, so one rejected term rejects the whole expression. Once the flag is false, later
 * calls on the same instance also return false.
 */
public class ODataFilterPushdownChecker extends ExpressionVisitor {

    private final ConnectionContext context;

    // by default we consider things supported
    protected boolean supported = true;

    public ODataFilterPushdownChecker(ConnectionContext context) {
        super();
        this.context = context;
    }

    public boolean isSupported(Expression expression) {
        expression.accept(this);
        return supported;
    }

    @Override
    public void visit(AndExpression expression) {
        for (int i = 0, n = expression.getTermCount(); i < n; i++) {
            Expression e = expression.getTerm(i);
            e.accept(this);
        }
    }

    @Override
    public void visit(OrExpression expression) {
        for (int i = 0, n = expression.getTermCount(); i < n; i++) {
            Expression e = expression.getTerm(i);
            e.accept(this);
        }
    }

    @Override
    public void visit(ComparisonExpression expression) {
        int operator = expression.getOperator();
        Expression f = expression.getOperand();

        PxoProperty pxoProperty = (PxoProperty) f.getColumn().getMetaField();

        // Only LIKE is inspected. Other comparison operators are accepted as they are.
        if (operator == 27) { // LIKE
            Object pattern = expression.evaluate(this.context, pxoProperty.getValueType());
            checkPattern((String) pattern, '%', '\\');
        }
    }

    // See ODataFilterWriter.visit(ComparisonExpression):
    // the logic below mirrors what will be written to the filter string.
    protected void checkPattern(String pattern, char wildcard, char escape) {
        int n = pattern.length();
        StringBuilder pat = new StringBuilder(n);
        // This uses the same parse as the writer, so acceptance here tracks what the writer would
        // emit.
        int flags = ODataFilterWriter.parseLikePattern(pattern, wildcard, escape, pat);
        // A cleared EXACT_MATCH means an unescaped wildcard inside the body. For example, "a%b" is
        // rejected while "%ab%" is accepted.
        if ((flags & ODataFilterWriter.EXACT_MATCH) == 0) {
            supported = false;
        }
    }


    /**
     * IN lists and null tests are accepted without looking at their operands.
     */
    @Override
    public void visit(InExpression expression) {
        // fine
    }

    @Override
    public void visit(IsNullExpression expression) {
        // fine
    }

    @Override
    public void visit(IsNotNullExpression expression) {
        // fine
    }

    @Override
    public void visit(NotExpression expression) {
    }

    @Override
    public void visit(ReferenceExpression expression) {
        Assertions.check(false, "Unsupported expression type: reference");
    }

    @Override
    public void visit(FieldExpression expression) {
    }

    @Override
    public void visit(AggregateExpression expression) {
        Assertions.check(false, "Unsupported expression type: aggregate");
    }
}
