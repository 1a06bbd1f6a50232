package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/**
 * The column type a TypeFactory builds when its subclass does not build its own kind.
 */
public class BaseTimeType extends AbstractColumnType {

    public BaseTimeType(TypeFactory<?> factory, TypeDescriptor descriptor) {
        super(factory, descriptor);
    }
}
