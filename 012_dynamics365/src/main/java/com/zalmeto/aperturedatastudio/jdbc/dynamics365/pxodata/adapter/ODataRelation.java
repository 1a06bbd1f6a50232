package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaAttribute;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaReference;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.RelationModel;

/**
 * A navigation property of a table, by which it reaches the entities of a target table. With a
 * partner navigation on the target, the two make one relation.
 */
public class ODataRelation implements MetaReference, MetaAttribute, RelationModel
{
    private final String name;
    private final ODataMetadataSet ownerObject;
    private final ODataMetadataSet targetObject;
    private final String partner;

    public ODataRelation(String name, ODataMetadataSet ownerObject, ODataMetadataSet targetObject, String partner)
    {
        this.name = name;
        this.ownerObject = ownerObject;
        this.targetObject = targetObject;
        this.partner = partner;
    }

    public String getName()
    {
        return name;
    }

    public ODataMetadataSet getTargetObject()
    {
        return targetObject;
    }

    @Override
    public Metadata getOwnerObject()
    {
        return ownerObject;
    }

    @Override
    public RelationModel getRelationModel()
    {
        return this;
    }

    /** Assigned when the target table is loaded. */
    @Override
    public boolean isAssigned()
    {
        return targetObject != null;
    }

    /** The partner navigation on the target table, or null. */
    @Override
    public MetaAttribute getCounterpart(MetaReference reference)
    {
        return partner == null || targetObject == null ? null : targetObject.getRelation(partner);
    }
}
