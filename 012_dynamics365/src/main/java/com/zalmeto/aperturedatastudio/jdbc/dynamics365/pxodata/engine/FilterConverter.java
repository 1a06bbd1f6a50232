package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.AndExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompareExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompositeExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.InExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.IsNotNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.IsNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.NotExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.OrExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.PropertyExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter.PagedEntityReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AliasNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AndNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.CompositeNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.OrNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ListNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.MetadataRefNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ParenNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ProjectionNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.SortNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.TypedNamedExpr;

/**
 * The engine's condition of a select as the part's condition, which the part's filter checkers and
 * builders take: the node types are the part's expression kinds, the compared values are those the
 * engine evaluates. A node the part has no expression for (an alias, an aggregate) gives null.
 */
class FilterConverter extends QueryVisitor
{
    private final ODataSqlSession session;
    private final ODataMetadataSet table;
    private com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression result;

    FilterConverter(ODataSqlSession session, ODataMetadataSet table)
    {
        this.session = session;
        this.table = table;
    }

    com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression convert(QueryNode node)
    {
        result = null;
        node.accept(this);
        return result;
    }

    private void terms(CompositeNode node, CompositeExpression expression)
    {
        for (int i = 2; i < node.getChildCount() && expression != null; i++)
            expression.addOperand(convert(node.getChild(i)));
        for (int i = 0; i < node.getChildCount() && expression != null; i++)
            expression = expression.getOperand(i) == null ? null : expression;
        result = expression;
    }

    @Override
    public void visit(AndNode node)
    {
        terms(node, new AndExpression(convert(node.getChild(0)), convert(node.getChild(1))));
    }

    @Override
    public void visit(OrNode node)
    {
        terms(node, new OrExpression(convert(node.getChild(0)), convert(node.getChild(1))));
    }

    @Override
    public void visit(FilterNode node)
    {
        Object column = convert(node.getChild());
        result = column instanceof PropertyExpression && node.getNodeType() >= 21 && node.getNodeType() <= 27
            ? new CompareExpression(node.getNodeType(), (PropertyExpression) column, PagedEntityReader.paramValues(session.evaluate(node))) : null;
    }

    @Override
    public void visit(ListNode node)
    {
        Object column = convert(node.getChild());
        result = column instanceof PropertyExpression ? new InExpression((PropertyExpression) column, PagedEntityReader.paramValues(session.evaluateValues(node))) : null;
    }

    @Override
    public void visit(SortNode node)
    {
        result = convert(node.getChild()) == null ? null : new IsNullExpression(result);
    }

    @Override
    public void visit(ProjectionNode node)
    {
        result = convert(node.getChild()) == null ? null : new IsNotNullExpression(result);
    }

    @Override
    public void visit(ParenNode node)
    {
        result = convert(node.getChild()) == null ? null : new NotExpression(result);
    }

    @Override
    public void visit(AliasNode node)
    {
        result = null;
    }

    @Override
    public void visit(MetadataRefNode node)
    {
        result = new PropertyExpression(new Field(table.findProperty(node.getColumnMeta().getColumn().getName())));
    }

    @Override
    public void visit(TypedNamedExpr node)
    {
        result = null;
    }
}
