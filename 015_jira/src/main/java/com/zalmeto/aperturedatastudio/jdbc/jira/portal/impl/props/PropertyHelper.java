package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RestAdapterConstants;

import java.util.Properties;

/**
 * Reads well-known entries of connection properties, whose keys may come in any case.
 */
public final class PropertyHelper
{
    private PropertyHelper()
    {
    }

    /**
     * The CreateMap mode (No, ForceNew, NotExist, Session or OnChange, as RestAdapterConstants
     * spells them); NotExist when the option is unset or names no mode.
     */
    public static String getPersistMode(Properties props)
    {
        for (String key : props.stringPropertyNames())
        {
            if (key.equalsIgnoreCase(RestAdapterConstants.CREATE_MAP))
            {
                String value = props.getProperty(key).trim();
                for (String mode : RestAdapterConstants.modes)
                {
                    if (mode.equalsIgnoreCase(value))
                    {
                        return mode;
                    }
                }
            }
        }
        return RestAdapterConstants.modeNotExist;
    }
}
