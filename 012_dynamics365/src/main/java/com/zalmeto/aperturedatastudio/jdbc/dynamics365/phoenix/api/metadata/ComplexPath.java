package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** The path of a complex (structured) property that holds other properties. */
public class ComplexPath implements PropertyPath
{
    private final PropertyPath property;

    public ComplexPath(PropertyPath property)
    {
        this.property = property;
    }

    @Override
    public String getName()
    {
        return property.getName();
    }

    @Override
    public Metadata getMetaOwner()
    {
        return property.getMetaOwner();
    }

    @Override
    public ComplexPath getParentPath()
    {
        return property.getParentPath();
    }
}
