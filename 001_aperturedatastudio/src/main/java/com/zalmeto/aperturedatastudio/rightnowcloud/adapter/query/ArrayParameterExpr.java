/*
 * Wraps an operand expression, such as the ColumnExpr that QueryTable.applyFilter builds, together
 * with a ValueSource that supplies a set of values for it, so one filter term can test the operand
 * against many values at once. Visitors reach it through visitArrayParameter, and MetadataVisitor
 * wraps its operand in a MetadataRefExpr.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class ArrayParameterExpr extends WrapperExpr {
    static String revision = "$Revision$";
    private ValueSource source;

    public ArrayParameterExpr(QueryExpr operand, ValueSource source) {
        super(TYPE_ARRAY_PARAM, operand);
        this.source = source;
    }

    @Override
    public int getWidth() {
        // The width is fixed at 20, the same as a ParameterExpr whose type is not TYPE_PARAM; the
        // operand's width, which WrapperExpr would report, is ignored.
        return 20;
    }

    public Object[] getValues(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter adapter, int element) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        return source.getValuesAt(adapter, element);
    }

    public Object[] getRawValues(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter adapter) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        return source.getValues(adapter);
    }

    @Override
    public void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitArrayParameter(this);
    }

    @Override
    public QueryExpr clone() {
        // The operand is cloned but the value source is shared, so values added to that source
        // later show in both copies.
        return new ArrayParameterExpr(getOperand().clone(), source);
    }
}
