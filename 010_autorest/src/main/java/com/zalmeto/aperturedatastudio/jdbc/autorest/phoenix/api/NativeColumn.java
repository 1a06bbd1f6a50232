package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;

/**
 * A scalar column of a table.
 */
public abstract class NativeColumn extends MetaElement
{
    protected NativeColumn(MetaContainer parent)
    {
        super(parent);
    }

    @Override
    public boolean isColumn()
    {
        return true;
    }
}
