/*
 * Leaf expression that refers to one metadata column; it is built with type 34, which is
 * TYPE_COLUMN, and reports that column as its column metadata.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class ColumnExpr extends TerminalExpr {
    static String revision = "$Revision$";
    private final com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column column;

    public ColumnExpr(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column column) {
        super(34);
        this.column = column;
    }

    @Override
    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column getColumnMeta() {
        return column;
    }

    @Override
    public void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitColumn(this);
    }

    @Override
    public int getWidth() {
        // A width of 1 is the smallest fixed width among these expression classes, so a bare
        // column adds the least to a SumExpr total.
        return 1;
    }

    @Override
    public QueryExpr clone() {
        // The clone shares the same final column object rather than copying it.
        return new ColumnExpr(column);
    }
}
