package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

/**
 * The definitions of a driver's session (connection) properties: the "property." entries of its
 * bundles. The configuration options of its schema map are the "config." entries a PropertyLoader
 * reads; an option both read is defined under both.
 */
public class PropertyTemplate extends PropertyLoader {

    public PropertyTemplate() {
        super("property.");
    }

    public PropertyTemplate(PropertyTemplate base) {
        super(base);
    }
}
