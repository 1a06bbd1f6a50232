/*
 * Wraps an operand with a ValueSource that supplies one value per element for a bound parameter.
 * Unlike ArrayParameterExpr, it keeps the type code passed in, and that code sets its width.
 * Values are read by element index from the source, and isNullAt asks the same source whether that
 * element is null.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class ParameterExpr extends com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.WrapperExpr {
    static String revision = "$Revision$";
    /**
     * Package-private and shared with clones, not copied.
     */
    com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ValueSource source;

    public ParameterExpr(int type, com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryExpr operand, com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ValueSource source) {
        super(type, operand);
        this.source = source;
    }

    @Override
    public int getWidth() {
        int width;
        // TYPE_PARAM gives 100 and any other type code gives 20; the operand's width is ignored in
        // both cases.
        switch (type) {
            case TYPE_PARAM:
                width = 100;
                break;
            default:
                width = 20;
                break;
        }
        return width;
    }

    /**
     * With a ValueCollector as the source, the result is the whole converted value array returned
     * as one Object, not a single value.
     */
    public Object getValue(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter adapter, int element) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        return source.getValueAt(adapter, element);
    }

    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ValueSource getSource() throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        return source;
    }

    public boolean isNullAt(int element) {
        return source.isNull(element);
    }

    @Override
    public void accept(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitParameter(this);
    }

    @Override
    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryExpr clone() {
        // The clone keeps the same type code and shares the source; only the operand is cloned.
        return new com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ParameterExpr(type, getOperand().clone(), source);
    }
}
