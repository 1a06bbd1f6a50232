package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding;

import java.util.Properties;

/** What a result column tells of itself: its JDBC type, size and the encoding of its bytes. */
public interface ColumnDescriptor
{
    ByteEncoding getConverter(Properties info);

    int getDataType();

    int getPrecision();

    int getScale();
}
