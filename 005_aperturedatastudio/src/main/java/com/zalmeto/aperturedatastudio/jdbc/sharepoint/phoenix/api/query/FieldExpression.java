package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaField;

/** A column of the queried table. */
public class FieldExpression implements Expression {
    private final MetaField metaField;

    public FieldExpression(MetaField metaField) {
        this.metaField = metaField;
    }

    public MetaField getMetaField() {
        return metaField;
    }

    @Override
    public FieldExpression getColumn() {
        return this;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }
}
