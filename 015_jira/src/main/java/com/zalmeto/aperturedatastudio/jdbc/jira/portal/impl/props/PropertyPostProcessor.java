package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;

/**
 * Rewrites option values once all of them are set.
 */
public interface PropertyPostProcessor extends ValueHandler
{
    void apply(FactoryAPI factoryAPI, PropertyContext context, PropertySet properties);
}
