package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** A navigation or complex property by which a query reaches related values. */
public class PropertyMetadata
{
    private final String name;

    public PropertyMetadata(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
