package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;

/**
 * Checks a connection's options; throws when they are not acceptable.
 */
public interface PropertyValidator extends ValueHandler
{
    void validate(FactoryAPI factoryAPI, PropertyGroup propgroup, PropertySet properties);
}
