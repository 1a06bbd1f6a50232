package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.type.DataType;

/** A forward cursor over rows. */
public interface Cursor {
    boolean next();

    void close();

    boolean isClosed();

    boolean isLast();

    long getRowNumber();

    int getFieldCount();

    int getRowCount();

    int getColumnCount();

    Cursor getNestedCursor(int column);

    FieldCursor getFieldCursor(int column);

    MetaField getField(int column);

    MetaObject getMetaObject();

    Object getValue(int column);

    Object getValueAs(int column, DataType targetType);
}
