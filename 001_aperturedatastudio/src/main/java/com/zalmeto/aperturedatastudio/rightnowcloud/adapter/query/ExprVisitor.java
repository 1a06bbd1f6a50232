/*
 * Double dispatch over the expression tree: each expression's accept calls the matching one of
 * these nine methods, so a subclass chooses its behaviour per expression class without type
 * checks. Any method may throw SchemaException, which accept passes on to its caller. A new
 * expression class needs a new method here, and each concrete subclass such as MetadataVisitor
 * must then implement it.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public abstract class ExprVisitor {
    static String revision = "$Revision$";

    public abstract void visitSum(SumExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    public abstract void visitMin(MinExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    public abstract void visitParameter(ParameterExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    public abstract void visitArrayParameter(ArrayParameterExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    public abstract void visitSort(SortExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    /**
     * Kept separate from visitSort, although DistinctExpr and SortExpr both report TYPE_SORT.
     */
    public abstract void visitDistinct(DistinctExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    public abstract void visitMetadataRef(MetadataRefExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    public abstract void visitParen(ParenExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    public abstract void visitColumn(ColumnExpr expr) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
}
