package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.type.DataType;

/** The rows of a result, read one at a time. */
public interface Row {
    boolean next();

    Object getValue(int index);

    void close();

    boolean isClosed();

    boolean wasNull();

    long getRowCount();

    int getFieldCount();

    int getKeyCount();

    int getDepth();

    Row getSubRow(int index);

    Cell getSubCell(int index);

    MetaField getMetaField(int index);

    MetaObject getMetaObject();

    Object getTypedValue(int index, DataType dataType);
}
