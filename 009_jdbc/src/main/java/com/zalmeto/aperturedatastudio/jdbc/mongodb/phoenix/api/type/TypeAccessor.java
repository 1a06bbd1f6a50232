package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

/**
 * Moves values of the Java type <i>TV</i> between the data source's native form, the form written
 * into a query and text. <i>TF</i> identifies the format (such as the native field) and <i>TC</i>
 * the context (such as the session).
 */
public interface TypeAccessor<TV, TF, TC>
{
    /** The Java value of a native value. */
    TV toJava(Object nativeValue, TF format, TC conversionContext) throws PhoenixException;

    /** The native value of a Java value. */
    Object toNative(TV value, TF format, TC conversionContext) throws PhoenixException;

    /** The value as it is written into a query sent to the data source. */
    Object toQuery(TV value, TF format, TC conversionContext) throws PhoenixException;

    /** The formatted string value. */
    String toString(TV value, TF format, TC conversionContext) throws PhoenixException;
}
