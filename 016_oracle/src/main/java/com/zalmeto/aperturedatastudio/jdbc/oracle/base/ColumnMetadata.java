package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;

import java.util.Properties;

/**
 * Type facts of a column or attribute.
 */
public interface ColumnMetadata {
    int getScale();

    int getSqlType();

    int getPrecision();

    CharsetInfo getConverter(Properties info);
}
