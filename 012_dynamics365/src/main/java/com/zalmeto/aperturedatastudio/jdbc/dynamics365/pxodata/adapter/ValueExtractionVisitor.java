/*
 * Finds the value compared against one property inside a WHERE expression by walking it with a
 * QueryVisitor. extractValue resets the stored result, then the tree calls back into visit
 * methods: AND nodes pass every operand on, comparisons store a value when they match, and all
 * other node kinds are skipped. The result is null when no matching comparison lies on an AND-only
 * path.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.AggregateExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.AndExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompareExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.InExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.IsNotNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.IsNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.NotExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.OrExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.PropertyExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ReferenceExpression;

/**
 * Extract single value of given property from the expression.
 * <p>
 * This visitor only inspects conjunctions of comparisons such as:
 * p1 = v1 AND ... AND pN = vN
 * </p>
 */
public class ValueExtractionVisitor extends QueryVisitor
{
    /**
     * Both fields are overwritten on every extractValue call, so one instance handles one
     * extraction at a time.
     */
    private PxoDataProperty targetProperty;
    private Object value;

    final ODataSession context;

    public ValueExtractionVisitor(ODataSession context)
    {
        this.context = context;
    }

    public Object extractValue(PxoDataProperty targetProperty, QueryExpression where)
    {
        this.targetProperty = targetProperty;
        // Resetting first keeps a value from an earlier call from being returned when nothing
        // matches now.
        this.value = null;
        where.accept(this);

        return value;
    }

    @Override
    public void visit(final CompareExpression compare)
    {
        int token = compare.getOperator();
        PxoDataProperty property = (PxoDataProperty)compare.getLeftOperand().getColumnMetadata().getProperty();

        // The property is matched by reference identity, and only operator code 21 counts; if
        // several comparisons match, the last one visited wins.
        if (property == targetProperty && token == 21)
        {
            // The value is read through the property's own accessor, so it arrives in that
            // accessor's Java type.
            value = compare.getValue(context, property.getValueAccessor());
        }
    }

    @Override
    public void visit(final AndExpression space)
    {
        // Operands are visited in order, so nested ANDs are searched all the way down.
        int len = space.getOperandCount();
        for (int n = 0; n < len; ++n)
        {
            space.getOperand(n).accept(this);
        }
    }

    /**
     * OR, NOT, IN, null checks and the other node kinds below do nothing, so a comparison under
     * any of them is never extracted.
     */
    @Override
    public void visit(final OrExpression or)
    {

    }

    @Override
    public void visit(final ReferenceExpression ref)
    {

    }

    @Override
    public void visit(final PropertyExpression property)
    {

    }

    @Override
    public void visit(IsNullExpression is)
    {

    }

    @Override
    public void visit(IsNotNullExpression is)
    {

    }

    @Override
    public void visit(InExpression in)
    {

    }

    @Override
    public void visit(NotExpression not)
    {

    }

    @Override
    public void visit(AggregateExpression aggr)
    {

    }
}
