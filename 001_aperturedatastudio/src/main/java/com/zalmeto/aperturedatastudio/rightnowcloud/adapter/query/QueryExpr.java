/*
 * Base of the expression tree: each node carries an int type code, accepts an ExprVisitor, can
 * clone itself, and reports a width and its column metadata. The static combineSum and combineMin
 * merge two expressions into one flat SumExpr or MinExpr, reusing and changing an existing list
 * where they can; QueryTable builds up its filter through combineSum.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public abstract class QueryExpr {
    static String revision = "$Revision$";

    /**
     * Type codes run from 20 to 34; getType compares against the value a subclass passed to the
     * constructor, and ExprList.addItem uses that comparison to decide when to flatten.
     */
    public final static int TYPE_PAREN = 20;
    public final static int TYPE_PARAM = 21;
    public final static int TYPE_LITERAL = 22;
    public final static int TYPE_FUNCTION = 23;
    public final static int TYPE_NAMED = 24;
    public final static int TYPE_CAST = 25;
    public final static int TYPE_CASE = 26;
    public final static int TYPE_NOT = 27;
    public final static int TYPE_SUM = 28;
    public final static int TYPE_MIN = 29;
    public final static int TYPE_ARRAY_PARAM = 30;
    public final static int TYPE_SORT = 31;
    public final static int TYPE_OTHER = 32;
    public final static int TYPE_META = 33;
    public final static int TYPE_COLUMN = 34;

    /**
     * Set once by the constructor; ParameterExpr reads it to choose its width.
     */
    protected int type;

    protected QueryExpr(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public abstract void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

    @Override
    public abstract QueryExpr clone();

    public abstract boolean isTerminal();

    /**
     * An integer weight: SumExpr adds its operands' widths, MinExpr takes the smallest and divides
     * it, and QueryTable.getFilterWidth reports the width of the filter.
     */
    public abstract int getWidth();

    public abstract com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column getColumnMeta();

    /**
     * If one argument is null the other is returned, and two nulls give null. If a is a SumExpr,
     * b's operands (or b itself) are appended to a in place and a is returned. If only b is a
     * SumExpr, a is appended to the end of b, so a = x and b = Sum[y, z] give b as [y, z, x].
     * Either argument may therefore be changed.
     */
    public static QueryExpr combineSum(QueryExpr a, QueryExpr b) {
        if (a == null)
            if (b == null)
                return null;
            else
                return b;
        else if (b == null)
            return a;

        if (a.getType() == TYPE_SUM) {
            SumExpr sums = (SumExpr) a;
            if (b.getType() == TYPE_SUM) {
                SumExpr su = (SumExpr) b;
                for (int i = 0; i < su.itemCount(); i++)
                    sums.addItem(su.getItem(i));
            }
            else
                sums.addItem(b);
            return sums;
        }
        else if (b.getType() == TYPE_SUM) {
            SumExpr sums = (SumExpr) b;
            sums.addItem(a);
            return sums;
        }
        return new SumExpr(a, b);
    }

    /**
     * Same rules as combineSum applied to MinExpr; when neither argument is a MinExpr, a new
     * MinExpr(a, b) is built.
     */
    public static QueryExpr combineMin(QueryExpr a, QueryExpr b) {
        if (a == null)
            if (b == null)
                return null;
            else
                return b;
        else if (b == null)
            return a;

        if (a.getType() == TYPE_MIN) {
            MinExpr mins = (MinExpr) a;
            if (b.getType() == TYPE_MIN) {
                MinExpr mi = (MinExpr) b;
                for (int i = 0; i < mi.itemCount(); i++)
                    mins.addItem(mi.getItem(i));
            }
            else
                mins.addItem(b);
            return mins;
        }
        else if (b.getType() == TYPE_MIN) {
            MinExpr mins = (MinExpr) b;
            mins.addItem(a);
            return mins;
        }
        return new MinExpr(a, b);
    }
}
