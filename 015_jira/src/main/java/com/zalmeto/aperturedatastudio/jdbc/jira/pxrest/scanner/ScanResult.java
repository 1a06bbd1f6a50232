package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

/**
 * A detected type with its precision (digits or length) and scale (fraction digits).
 */
class ScanResult
{
    final DataType type;
    final int precision;
    final int scale;

    ScanResult(DataType type, int precision, int scale)
    {
        this.type = type;
        this.precision = precision;
        this.scale = scale;
    }
}
