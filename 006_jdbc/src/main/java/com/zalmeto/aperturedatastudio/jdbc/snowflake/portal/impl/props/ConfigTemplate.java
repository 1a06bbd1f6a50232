package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

/**
 * The configuration properties of a driver (the ones shared by all its connections).
 */
public class ConfigTemplate extends DefinitionTemplate {

    public ConfigTemplate() {
    }

    /** A copy of the base, to which more properties and bundles can be added. */
    public ConfigTemplate(ConfigTemplate base) {
        super(base);
    }
}
