package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

/**
 * Converts the values of one type, given the value, its column (TF) and the session (TC): to the
 * short text shown in logs and summaries (getText), to the literal written into a query
 * (getDisplayString), to the native form sent to the service (getObject), and from a value read
 * from the service to its Java value (parseObject).
 */
public interface TypeAccessor<TV, TF, TC>
{
    String getText(Object value, Object column, Object session) throws PhoenixException;

    Object getDisplayString(Object value, Object column, Object session) throws PhoenixException;

    Object getObject(Object value, Object column, Object session) throws PhoenixException;

    Object parseObject(Object value, Object column, Object session) throws PhoenixException;
}
