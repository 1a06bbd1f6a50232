/*
 * Builds a per-driver property template by copying a shared base PropertyLoader and layering
 * resource bundles onto the copy. The template then creates or merges ConnectionOptions and
 * reports driver property info. The static BASE_TEMPLATE is shared state: copyBaseConfigTemplate
 * loads the base bundle into it on every call before copying. PropertyTypeException from template
 * calls is rethrown through ExceptionFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriverPropertyInfos;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyLoader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * Property template built from the base configuration and the given resource bundles.
 */
public class PropertyConfig implements PropertyKeys {

    /** This is a master properties template for base, generic parameters */
    private static final PropertyLoader BASE_TEMPLATE = new PropertyLoader();

    private final PropertyLoader template;

    /** Bundles are applied from last to first. */
    protected PropertyConfig(String... baseNames) {
        this.template = copyBaseConfigTemplate();
        // Iterates backwards: for baseNames {A, B}, B is loaded first and A last. Null entries are
        // skipped, and passing no names leaves just the base copy.
        for (int i = baseNames.length - 1; i >= 0; i--) {
            if (baseNames[i] != null) {
                this.template.loadBundle(ResourceBundle.getBundle(baseNames[i]));
            }
        }
    }

    public static PropertyLoader copyBaseConfigTemplate() {
        ResourceBundle resourceBundle =
                ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.CloudLocal");
        if (resourceBundle != null)
            BASE_TEMPLATE.loadBundle(resourceBundle);
        // The bundle is loaded into the shared base first, then the copy is made from that base
        // and the same bundle is loaded again onto the copy.
        PropertyLoader t = new PropertyLoader(BASE_TEMPLATE);
        if (resourceBundle != null)
            t.loadBundle(resourceBundle);
        return t;
    }

    public void loadDriverPropertyInformation(BaseDriverPropertyInfos results) {
        this.template.loadDriverPropertyInformation(results);
    }

    public PropertyLoader getTemplate() {
        return this.template;
    }

    public ConnectionOptions createProperties(DriverApiBase factory, String connectionType) {
        try {
            // The factory is cast to FactoryAPI, so the object passed must implement that
            // interface or a ClassCastException is thrown; null is passed as the third argument.
            return this.template.createProperties((FactoryAPI) factory, connectionType, null);
        } catch (PropertyTypeException e) {
            throw ExceptionFactory.propertyTypeException(e);
        }
    }

    public boolean contains(String stringProp) {
        // True when findProperty returns any non-null entry for the name.
        return this.template.findProperty(stringProp) != null;
    }

    public ConnectionOptions coalesceConfigOptions(DriverApiBase factory, String connectionType,
                                                   ConnectionOptions properties) {
        try {
            return this.template.coalesceProperties(factory, connectionType, properties);
        } catch (PropertyTypeException e) {
            throw ExceptionFactory.propertyTypeException(e);
        }
    }

    /**
     * Normalizer that leaves the property unchanged.
     */
    public static class NoOpNormalizer implements PropertyNormalizer {
        public static final NoOpNormalizer INSTANCE = new NoOpNormalizer();
    }

    public Map<String, String[]> getTabs() {
        // Always returns null, so callers must handle having no tab groupings.
        return null;
    }
}
