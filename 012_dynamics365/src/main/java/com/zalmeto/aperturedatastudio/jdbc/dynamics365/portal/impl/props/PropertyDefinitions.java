package com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props;

import java.util.Properties;

/** The properties a driver accepts, with their default values. */
public class PropertyDefinitions
{
    private final Properties defaults;

    public PropertyDefinitions(Properties defaults)
    {
        this.defaults = defaults;
    }
}
