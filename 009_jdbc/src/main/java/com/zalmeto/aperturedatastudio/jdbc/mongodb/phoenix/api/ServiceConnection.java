package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;

/**
 * The engine's connection of a ServiceDriver, found by its name (&lt;Driver&gt;ImplConnection): its
 * product name, and the native type names of the driver's type factory.
 */
public abstract class ServiceConnection extends AbstractPhoenixConnection {
    private final String productName;
    private final TypeFactory<?> types;

    protected ServiceConnection(String productName, TypeFactory<?> types) {
        this.productName = productName;
        this.types = types;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getNativeTypeName(int typeCode) {
        return types.getType(typeCode).getExternalNativeName();
    }
}
