/*
 * Walks an expression tree and attaches one metadata Adapter to the operands of parameter,
 * array-parameter, sort and distinct nodes by wrapping each operand in a MetadataRefExpr. The walk
 * goes down only through SumExpr and MinExpr items and ParenExpr operands; it stops at those
 * wrapped nodes, at a MetadataRefExpr and at a ColumnExpr. The tree is changed in place, so the
 * caller gets back the same root it passed in.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class MetadataVisitor extends ExprVisitor {
    static String revision = "$Revision$";
    private com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter metadata;

    public MetadataVisitor(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter metadata) {
        this.metadata = metadata;
    }

    /**
     * A null expression returns null without visiting; otherwise the root object is returned
     * unchanged, because only operands below it are replaced.
     */
    public QueryExpr visit(QueryExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        if (expr == null)
            return null;
        expr.accept(this);
        return expr;
    }

    @Override
    public void visitSum(SumExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        for (int i = 0; i < expr.itemCount(); i++)
            expr.getItem(i).accept(this);
    }

    @Override
    public void visitMin(MinExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        for (int i = 0; i < expr.itemCount(); i++)
            expr.getItem(i).accept(this);
    }

    @Override
    public void visitParameter(ParameterExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        // The wrap is unconditional, so visiting the same ParameterExpr twice nests two
        // MetadataRefExpr layers around its operand.
        expr.wrapWithMetadata(metadata);
    }

    @Override
    public void visitArrayParameter(ArrayParameterExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        expr.wrapWithMetadata(metadata);
    }

    @Override
    public void visitDistinct(DistinctExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        expr.wrapWithMetadata(metadata);
    }

    @Override
    public void visitSort(SortExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        expr.wrapWithMetadata(metadata);
    }

    /**
     * Does nothing, so the operand under an existing MetadataRefExpr is neither visited nor
     * wrapped again.
     */
    @Override
    public void visitMetadataRef(MetadataRefExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
    }

    @Override
    public void visitParen(ParenExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        expr.getOperand().accept(this);
    }

    /**
     * A column is a leaf and takes no metadata here; only operands of parameter, sort and distinct
     * nodes get wrapped, so a bare column inside a SumExpr stays as it is.
     */
    @Override
    public void visitColumn(ColumnExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
    }
}
