package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;

/** A table of a query, or the shape of its result. */
public class TableExpression {
    private final MetaObject metaObject;

    public TableExpression(MetaObject metaObject) {
        this.metaObject = metaObject;
    }

    public MetaObject getMetaObject() {
        return metaObject;
    }
}
