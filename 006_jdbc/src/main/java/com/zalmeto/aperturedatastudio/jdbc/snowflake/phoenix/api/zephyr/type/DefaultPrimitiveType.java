/*
 * Declares a BinaryTypeHandler subclass whose only added member is one shared INSTANCE.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

public class DefaultPrimitiveType extends BinaryTypeHandler {

    public static final DefaultPrimitiveType INSTANCE = new DefaultPrimitiveType();

}
