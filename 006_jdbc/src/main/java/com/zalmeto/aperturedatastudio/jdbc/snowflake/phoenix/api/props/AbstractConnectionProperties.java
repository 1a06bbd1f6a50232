/*
 * Gives each driver product its own connection-option template. Property listing,
 * connection-string building, option parsing and name lookup are all passed to that template. The
 * template is a copy of a static base with the local bundle added, plus the product's own resource
 * bundle. PropertyError from parsing is rethrown as a PhoenixErrorFactory error. Subclasses map a
 * method name to an Authenticator, and UserHashNormalizer keeps the USER_HASH option in step with
 * the options' user hash.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriverPropertyInfos;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionTemplate;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

import java.util.ResourceBundle;

/**
 * holds part connection options template
 */
public abstract class AbstractConnectionProperties implements com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.ConnectionPropertyNames {

    /**
     * Per-instance template made of the base copy plus this product's bundle. getTemplate hands
     * out this same object, so changes made through it affect this instance.
     */
    private final ConnectionTemplate sessionTemplate;
    /**
     * Shared by every instance and built once at class initialization. Each call to
     * copyBaseSessionTemplate adds a bundle to it.
     */
    private static final ConnectionTemplate baseTemplate = CommonConnectionProperties.addTo(new ConnectionTemplate());

    protected AbstractConnectionProperties(String resourceFileName) {
        // The copy is made first and the product bundle added after, so that bundle lands only in
        // this instance's template and never in the static base. ResourceBundle.getBundle throws
        // MissingResourceException when the name is not found, which fails construction.
        sessionTemplate = copyBaseSessionTemplate();
        sessionTemplate.addBundle(ResourceBundle.getBundle(resourceFileName));
    }

    /**
     * authentication methods supported for specific product
     */
    public abstract Authenticator getAuthenticationModel(String name);

    public static ConnectionTemplate copyBaseSessionTemplate() {
        ResourceBundle resource = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.CloudLocal");
        // Changes the shared base, so every template copied afterwards also sees this bundle.
        if (resource != null)
            baseTemplate.addBundle(resource);
        ConnectionTemplate sessionTemplate = new ConnectionTemplate(baseTemplate);
        if (resource != null)
            sessionTemplate.addBundle(resource);
        return sessionTemplate;
    }

    public void loadDriverPropertyInformation(BaseDriverPropertyInfos result) {
        sessionTemplate.loadDriverPropertyInformation(result);
    }

    public String buildConnectionString(BaseConnectionProperties props, boolean all) {
        return sessionTemplate.buildConnectionString(props, all);
    }

    public ConnectionTemplate getTemplate() {
        return sessionTemplate;
    }

    /**
     * The driver must also implement FactoryAPI, or the cast throws ClassCastException.
     */
    public ConnectionOptions createProperties(AbstractDriver e, String str) {
        try {
            return sessionTemplate.createOptions((FactoryAPI) e, str, null);
        } catch (PropertyError e2) {
            throw PhoenixErrorFactory.createErrorFromPropertyError(e2);
        }
    }

    public boolean contains(String name) {
        return sessionTemplate.findByName(name) != null;
    }

    public static class UserHashNormalizer implements PropsNormalizer {

        public static final UserHashNormalizer INSTANCE = new UserHashNormalizer();

        @Override
        public void normalize(FactoryAPI portal, ConnectionDefinition def, ConnectionOptions props) {
            String userHash = props.getUserHash();
            try {
                // A non-empty hash is written under USER_HASH. An empty or absent one removes the
                // entry, so no earlier hash stays behind.
                if (!StringUtils.isEmpty(userHash)) {
                    props.setString(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.ConnectionPropertyNames.USER_HASH, userHash);
                } else {
                    props.delete(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.ConnectionPropertyNames.USER_HASH);
                }
            } catch (PropertyError e) {
                throw PhoenixErrorFactory.createErrorFromPropertyError(e);
            }
        }
    }
}
