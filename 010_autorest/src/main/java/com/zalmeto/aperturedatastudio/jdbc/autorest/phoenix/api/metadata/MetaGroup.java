package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * A column made of other columns: a list, map or structure.
 */
public abstract class MetaGroup extends MetaContainer
{
    public final CollectionKind kind;

    protected MetaGroup(MetaContainer parent, CollectionKind kind)
    {
        super(parent);
        this.kind = kind;
    }

    public CollectionKind getKind()
    {
        return kind;
    }
}
