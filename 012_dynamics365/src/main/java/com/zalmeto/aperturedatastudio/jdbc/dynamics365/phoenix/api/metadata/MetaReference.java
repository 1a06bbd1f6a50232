package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** A reference of a table to related rows (a navigation), part of a relation. */
public interface MetaReference
{
    Metadata getOwnerObject();

    RelationModel getRelationModel();

    boolean isAssigned();
}
