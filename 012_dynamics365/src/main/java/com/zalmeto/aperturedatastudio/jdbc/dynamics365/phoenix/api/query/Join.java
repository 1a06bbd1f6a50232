package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.EntityType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.PropertyMetadata;

/**
 * How a child result is reached from its parent's entity: through a navigation property (to
 * related entities of a type) or a complex property (a structured value).
 */
public class Join
{
    private final PropertyMetadata property;
    private final EntityType type;

    public Join(PropertyMetadata property, EntityType type)
    {
        this.property = property;
        this.type = type;
    }

    public PropertyMetadata getNavigationProperty()
    {
        return property;
    }

    public PropertyMetadata getComplexProperty()
    {
        return property;
    }

    /** The entity type a navigation leads to; null for a complex property. */
    public EntityType getType()
    {
        return type;
    }
}
