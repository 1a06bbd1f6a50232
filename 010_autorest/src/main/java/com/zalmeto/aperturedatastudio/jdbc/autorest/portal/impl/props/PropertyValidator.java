package com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;

/**
 * Checks an option once all values are set: normalize may rewrite values, validate refuses them.
 */
public interface PropertyValidator
{
    void normalize(FactoryAPI api, PropertyInfo pi, ConnectionOptions co);

    void validate(FactoryAPI api, PropertyInfo pi, ConnectionOptions co);
}
