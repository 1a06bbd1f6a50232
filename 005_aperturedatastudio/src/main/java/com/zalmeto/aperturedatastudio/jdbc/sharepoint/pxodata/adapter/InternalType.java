package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.type.DataType;

/** A driver type that EDM types map to, with the default column sizes of the type. */
public class InternalType extends ColumnDefinition {
    private final DataType dataType;

    public InternalType(DataType dataType, int length, int precision, int scale, int stringFilterFlags) {
        super(length, precision, scale, stringFilterFlags);
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String getDataTypeName() {
        return dataType.getTypeName();
    }

    public int getTypeId() {
        return dataType.getTypeCode();
    }
}
