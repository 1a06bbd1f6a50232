package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;

/**
 * A detected type with its precision (digits, length or bytes) and scale (fraction digits).
 */
class TypeInfo
{
    final DataType dataType;
    final int precision;
    final int scale;

    TypeInfo(DataType dataType, int precision, int scale)
    {
        this.dataType = dataType;
        this.precision = precision;
        this.scale = scale;
    }
}
