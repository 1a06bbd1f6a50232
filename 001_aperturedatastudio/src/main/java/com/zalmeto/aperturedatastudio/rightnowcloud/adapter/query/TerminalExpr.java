/*
 * Base for leaf expressions such as ColumnExpr; isTerminal is fixed at true, and the type code
 * comes from the subclass.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public abstract class TerminalExpr extends QueryExpr {
    static String revision = "$Revision$";

    protected TerminalExpr(int type) {
        super(type);
    }

    @Override
    public boolean isTerminal() {
        return true;
    }
}
