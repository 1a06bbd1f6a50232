/*
 * Decides whether a filter tree can go into an OData filter without losing meaning, walking it the
 * same way ODataFilterWriter does. AND, OR and ParenNode nodes recurse into their children.
 * ListNode, SortNode, ProjectionNode and MetadataRefNode leave the answer unchanged. Only a LIKE
 * FilterNode whose pattern has an unescaped wildcard inside its text turns the single supported
 * flag false, and that flag carries the result across the whole walk.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AliasNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AndNode;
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
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Assertions;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;

public class ODataFilterPushdownChecker extends QueryVisitor {

    private final ConnectionContext context;

    // by default we consider things supported
    protected boolean supported = true;

    public ODataFilterPushdownChecker(ConnectionContext context) {
        super();
        this.context = context;
    }

    /**
     * The flag is never set back to true, so once one call finds an unsupported pattern, later
     * calls on the same instance also return false.
     */
    public boolean isSupported(QueryNode expression) {
        expression.accept(this);
        return supported;
    }

    @Override
    public void visit(AndNode expression) {
        for (int i = 0, n = expression.getChildCount(); i < n; i++) {
            QueryNode e = expression.getChild(i);
            e.accept(this);
        }
    }

    @Override
    public void visit(OrNode expression) {
        for (int i = 0, n = expression.getChildCount(); i < n; i++) {
            QueryNode e = expression.getChild(i);
            e.accept(this);
        }
    }

    @Override
    public void visit(FilterNode expression) {
        int operator = expression.getNodeType();
        QueryNode f = expression.getChild();

        PxoProperty pxoProperty = this.context.getProperty(f.getColumnMeta());

        // Only the LIKE branch can change the result; every other operator code is accepted. The
        // evaluated value is cast to String, and it must be non-null for pattern.length() in
        // checkPattern.
        if (operator == 27) { // LIKE
            Object pattern = this.context.evaluate(expression);
            checkPattern((String) pattern, '%', '\\');
        }
    }

    // See ODataFilterWriter.visit(FilterNode):
    // the logic below mirrors what will be written to the filter string.
    protected void checkPattern(String pattern, char wildcard, char escape) {
        int n = pattern.length();
        StringBuilder pat = new StringBuilder(n);
        int flags = ODataFilterWriter.parseLikePattern(pattern, wildcard, escape, pat);
        // parseLikePattern clears EXACT_MATCH when it meets an unescaped wildcard between the
        // leading and trailing wildcards, where the writer would keep only part of the text. For
        // example 'a%b' gives TRAILING_WILDCARD alone and is rejected, while '%abc%' keeps
        // EXACT_MATCH and is written as contains.
        if ((flags & ODataFilterWriter.EXACT_MATCH) == 0) {
            supported = false;
        }
    }


    @Override
    public void visit(ListNode expression) {
        // fine
    }

    @Override
    public void visit(SortNode expression) {
        // fine
    }

    @Override
    public void visit(ProjectionNode expression) {
        // fine
    }

    @Override
    public void visit(ParenNode expression) {
        // The writer wraps this child in "not (...)", which adds no pattern of its own, so only
        // the child is checked.
        expression.getChild().accept(this);
    }

    @Override
    public void visit(AliasNode expression) {
        // Calls Assertions.check with a false condition, so this node type is reported through
        // that check rather than through the supported flag.
        Assertions.check(false, "Unsupported expression type: reference");
    }

    @Override
    public void visit(MetadataRefNode expression) {
    }

    @Override
    public void visit(TypedNamedExpr expression) {
        Assertions.check(false, "Unsupported expression type: aggregate");
    }
}
