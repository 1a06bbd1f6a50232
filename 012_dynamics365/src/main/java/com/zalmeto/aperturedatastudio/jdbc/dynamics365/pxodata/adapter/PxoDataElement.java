package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.NativeContainer;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.NativeField;

/** A structured (complex-typed) property whose own properties are nested fields. */
public class PxoDataElement extends PxoDataProperty
{
    public PxoDataElement(NativeContainer owner, NativeField parent)
    {
        super(owner, parent);
    }
}
