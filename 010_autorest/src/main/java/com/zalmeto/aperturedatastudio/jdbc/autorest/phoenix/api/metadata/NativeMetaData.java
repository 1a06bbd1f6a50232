package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * The metadata a driver builds for a connection source.
 */
public abstract class NativeMetaData
{
    protected final MetaSource source;

    protected NativeMetaData(MetaSource source)
    {
        this.source = source;
    }
}
