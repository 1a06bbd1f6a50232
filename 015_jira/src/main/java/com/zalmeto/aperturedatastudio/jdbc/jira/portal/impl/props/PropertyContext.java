package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

/**
 * What a post-processor runs for: the template option that carries it.
 */
public class PropertyContext
{
    private final PropertyInfo property;

    public PropertyContext(PropertyInfo property)
    {
        this.property = property;
    }

    public PropertyInfo getProperty()
    {
        return property;
    }
}
