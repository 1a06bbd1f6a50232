package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** A relation as the SQL layer sees it: the named tables of its two sides and the reference and attribute joining them. */
public class AttributeDescriptor
{
    private final NameResolver resolver;
    private final Object targetName;
    private final Object sourceName;
    private final MetaReference reference;
    private final MetaAttribute attribute;

    public AttributeDescriptor(NameResolver resolver, Object targetName, Object sourceName, MetaReference reference,
                               MetaAttribute attribute)
    {
        this.resolver = resolver;
        this.targetName = targetName;
        this.sourceName = sourceName;
        this.reference = reference;
        this.attribute = attribute;
    }

    public MetaReference getReference()
    {
        return reference;
    }

    public MetaAttribute getAttribute()
    {
        return attribute;
    }
}
