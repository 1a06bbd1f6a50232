package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;

/**
 * Hooks a connection property runs when options are built: normalize brings the value to its
 * canonical form, validate rejects a value, alsoKnownAs maps another spelling to a short value.
 * Each hook does nothing by default, so a normalizer overrides only those it needs.
 */
public interface PropsNormalizer {

    default void normalize(FactoryAPI factory, ConnectionDefinition definition, ConnectionOptions options) {
    }

    default void validate(FactoryAPI factory, ConnectionDefinition definition, ConnectionOptions options) {
    }

    /** The short value value stands for, or null when it is no alias. */
    default Short alsoKnownAs(FactoryAPI factory, String value) {
        return null;
    }
}
