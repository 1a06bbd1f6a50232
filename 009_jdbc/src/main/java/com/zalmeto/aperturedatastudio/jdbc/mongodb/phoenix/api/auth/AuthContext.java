package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * A limited view of things that an Authenticator might care about.
 */
public interface AuthContext {
    /**
     * @return MetaMap, or null.
     */
    MetaMap getMetaMap();

    /**
     * @return ConnectionOptions.
     */
    ConnectionOptions getOptions();

    /**
     * Constructs String from the given pattern
     *
     * @return constructed String
     */
    String buildStringFromPattern(String[] pattern);
}
