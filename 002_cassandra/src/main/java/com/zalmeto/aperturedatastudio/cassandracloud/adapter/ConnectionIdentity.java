package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import java.util.HashMap;

/**
 * The connect options of a data source; connections with the same identity string reach the same
 * server.
 */
public abstract class ConnectionIdentity extends PropertySet {
    protected ConnectionIdentity(HashMap<String, String> names, String properties, AdapterErrors errors) {
        super(names, properties, errors);
    }

    public abstract String getIdentityString();

    /**
     * True for options, such as passwords, that must not be shown.
     */
    protected abstract boolean isSecret(String propertyName);
}
