package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;

/**
 * Adjusts (normalize) and then checks (validate) one property of a set of connection options, as
 * its definition says. Each step leaves the options as they are unless an implementation has
 * something to do in it.
 */
public interface PropertyNormalizer {

    default void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
    }

    default void validate(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {
    }
}
