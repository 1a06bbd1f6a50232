/*
 * When authenticationMethod is OAuth2Embedded, picks an OAuth client config through
 * OAuthConfigLoader and copies its ID, secret, URIs and optional scope into the connection
 * options. resolveOAuthConfig chooses either the "default" config or the one named by a property
 * the loader designates. applyOAuthSettings writes that config, and a null config leaves the
 * options unchanged.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.OAuthClientConfig;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.OAuthConfigLoader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

/**
 * Fills in the embedded OAuth2 client settings when embedded OAuth2 authentication is selected.
 */
public class OAuth2Normalizer implements PropertyNormalizer {

    public static final OAuth2Normalizer INSTANCE = new OAuth2Normalizer();

    @Override
    public void normalize(FactoryAPI factory, PropertyContext config, ConnectionOptions properties) {

        String oAuthMethodChoice = properties.getString("authenticationMethod");

        // The comparison ignores case, so "oauth2embedded" also matches; a null or any other
        // method skips all OAuth work.
        if ("OAuth2Embedded".equalsIgnoreCase(oAuthMethodChoice)) {

            // Config is only checked when we have an OAuth selection made
            OAuthClientConfig clientConfig = resolveOAuthConfig(factory, properties);
            applyOAuthSettings(clientConfig, properties);
        }
    }

    public void applyOAuthSettings(OAuthClientConfig config, ConnectionOptions properties) {

        if (config != null) {
            try {
                // These four values are written exactly as the config returns them, with no
                // emptiness check, replacing existing values.
                properties.setValue("ClientID", config.getClientId());
                properties.setValue("ClientSecret", config.getClientSecret());
                properties.setValue("AuthURI", config.getAuthUri());
                properties.setValue("TokenURI", config.getTokenUri());

                String scope = config.getScope();
                // Scope is written only when non-empty, so a scope already in the options survives
                // when the config has none.
                if (!StringUtils.isEmpty(scope))
                    properties.setValue("Scope", scope);

            } catch (PropertyTypeException e) {
                throw ExceptionFactory.propertyTypeException(e);
            }
        }
    }

    public OAuthClientConfig resolveOAuthConfig(FactoryAPI factory, ConnectionOptions properties) {
        OAuthConfigLoader loader = OAuthConfigLoader.getInstance(factory.getDriver());

        String resolverName = loader.getResolverName();
        // With no resolver property named by the loader, the config called "default" is used.
        if (StringUtils.isEmpty(resolverName))
            return loader.getConfig("default");

        String resolverValue = properties.getString(resolverName);
        // An unset resolver property yields null, which makes applyOAuthSettings a no-op. For
        // example, a resolver named "Tenant" with Tenant empty returns null here.
        if (StringUtils.isEmpty(resolverValue))
            return null;

        return loader.getConfig(resolverValue);
    }
}
