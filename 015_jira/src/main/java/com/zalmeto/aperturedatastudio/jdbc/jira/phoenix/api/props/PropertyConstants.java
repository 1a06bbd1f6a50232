package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props;

import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyPostProcessor;

/**
 * Handlers of single options.
 */
public final class PropertyConstants
{
    /** Forces the option to its default, whatever the user set (as the framework does for CustomSuffix). */
    public static final PropertyPostProcessor customSuffixHandler = (factoryAPI, context, properties) ->
        properties.setString(context.getProperty().getName(), String.valueOf(context.getProperty().getValue()));

    private PropertyConstants()
    {
    }
}
