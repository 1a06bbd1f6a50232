package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** The side of a relation a reference points at: the table it belongs to and whether it is set up. */
public interface MetaAttribute
{
    Metadata getOwnerObject();

    boolean isAssigned();
}
