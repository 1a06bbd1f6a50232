/*
 * Wrapper that ties its operand to a metadata Adapter; MetadataVisitor puts it around parameter,
 * sort and distinct operands and does not descend into it. Its width and column metadata come from
 * the operand through WrapperExpr.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

public class MetadataRefExpr extends WrapperExpr {
    static String revision = "$Revision$";
    private final com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter metadata;

    public MetadataRefExpr(QueryExpr operand, com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter metadata) {
        super(TYPE_META, operand);
        this.metadata = metadata;
    }

    @Override
    public void accept(ExprVisitor visitor) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        visitor.visitMetadataRef(this);
    }

    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter getMetadata() {
        return metadata;
    }

    @Override
    public QueryExpr clone() {
        // The operand is cloned and the Adapter is shared.
        return new MetadataRefExpr(getOperand().clone(), metadata);
    }
}
