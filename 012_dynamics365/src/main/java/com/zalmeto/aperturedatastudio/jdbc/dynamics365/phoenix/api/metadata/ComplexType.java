package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** A structured (complex) type of the service, known by its qualified name. */
public class ComplexType
{
    private final String name;

    public ComplexType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
