package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;

/**
 * The flat rows of one select's table: a field per column of the select, no sub-row readers or
 * references, no deleted rows or modification times; a value to aggregate is the column's value.
 */
public interface SelectCursor extends RowCursor {

    /** The select whose rows this cursor reads. */
    NestedSelect getSelect();

    @Override
    default Object getDataForAggregatedColumn(int index, ColumnTypeInfo requiredInfo) {
        return getData(index);
    }

    @Override
    default int getFieldCount() {
        return getSelect().getColumnCount();
    }

    @Override
    default int getReaderCount() {
        return 0;
    }

    @Override
    default int getReferenceCount() {
        return 0;
    }

    @Override
    default RowCursor getReader(int index) {
        throw new UnsupportedOperationException("getReader(int)");
    }

    @Override
    default RowReference getReference(int index) {
        throw new UnsupportedOperationException("getReference(int)");
    }

    @Override
    default MetaField getMetaField(int index) {
        return getSelect().getColumn(index).getColumn();
    }

    @Override
    default MetaObject getMetaObject() {
        return getSelect().getTableMetadata().getMetaObject();
    }

    @Override
    default boolean isRowDeleted() {
        return false;
    }

    @Override
    default long getLastModifiedTime() {
        return 0;
    }
}
