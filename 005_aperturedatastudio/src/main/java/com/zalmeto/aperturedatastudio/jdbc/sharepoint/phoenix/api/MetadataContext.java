package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;

/** What metadata is post-initialized and mapped with: the configuration options. */
public class MetadataContext {
    private final PropertySet configOptions;

    public MetadataContext(PropertySet configOptions) {
        this.configOptions = configOptions;
    }

    public PropertySet getConfigOptions() {
        return configOptions;
    }
}
