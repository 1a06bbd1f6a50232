/*
 * Base for expressions with one operand; width and column metadata pass through to the operand
 * unless a subclass overrides them, and the operand can be replaced only through wrapWithMetadata.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public abstract class WrapperExpr extends QueryExpr {
    static String revision = "$Revision$";
    /**
     * Not final because wrapWithMetadata replaces it; a null operand makes getWidth and
     * getColumnMeta throw NullPointerException.
     */
    private QueryExpr operand;

    public WrapperExpr(int type, QueryExpr operand) {
        super(type);
        this.operand = operand;
    }

    @Override
    public int getWidth() {
        return operand.getWidth();
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    public QueryExpr getOperand() {
        return operand;
    }

    @Override
    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column getColumnMeta() {
        return operand.getColumnMeta();
    }

    /**
     * Package-private and final, for MetadataVisitor; each call adds one more MetadataRefExpr
     * layer around the current operand.
     */
    final void wrapWithMetadata(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter metadata) {
        operand = new MetadataRefExpr(operand, metadata);
    }
}
