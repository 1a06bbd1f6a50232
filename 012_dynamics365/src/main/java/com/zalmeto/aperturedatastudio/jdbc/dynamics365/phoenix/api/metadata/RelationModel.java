package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** A relation between two tables, seen from either of its references. */
public interface RelationModel
{
    /** The other side of the relation from the given reference, or null when it has none. */
    MetaAttribute getCounterpart(MetaReference reference);
}
