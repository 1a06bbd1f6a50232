package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** The (qualified) name of an entity type of the service. */
public class EntityType
{
    private final String name;

    public EntityType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
