/*
 * Applies embedded OAuth settings only when authenticationMethod is OAuth2Embedded, ignoring case.
 * resolveOAuthConfig picks an OAuthProviderConfig from the driver's OAuthConfigRegistry, and
 * applyOAuthProperties copies its client and endpoint values into the options. If no config is
 * found, the options stay as they were. A PropertyError raised while writing is rethrown through
 * PhoenixErrorFactory.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.OAuthConfigRegistry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.OAuthProviderConfig;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionDefinition;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyError;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class OAuthNormalizer implements PropsNormalizer
  {
    public static final OAuthNormalizer instance = new OAuthNormalizer();

    @Override
    public void normalize(FactoryAPI driver, ConnectionDefinition configDef, ConnectionOptions options)
    {
      // The literal sits on the left of the comparison, so a null authenticationMethod simply
      // compares false.
      if ("OAuth2Embedded".equalsIgnoreCase(options.getString("authenticationMethod")))
        applyOAuthProperties(resolveOAuthConfig(driver, options), options);
    }

    public void applyOAuthProperties(OAuthProviderConfig config, ConnectionOptions options) {
      // A null config means no matching app was found, and nothing is written.
      if (config != null)
        try {
          // These four options are overwritten in this order. A PropertyError on a later write
          // leaves the earlier values already in place.
          options.setValue("ClientID", config.getClientId());
          options.setValue("ClientSecret", config.getClientSecret());
          options.setValue("AuthURI", config.getAuthURI());
          options.setValue("TokenURI", config.getTokenURI());
          String scope = config.getScope();
          // An empty scope leaves any Scope option the user supplied untouched.
          if (!StringUtils.isNullOrEmpty(scope))
            options.setValue("Scope", scope);
        } catch (PropertyError e) {
          throw PhoenixErrorFactory.createErrorFromPropertyError(e);
        }
    }

    public OAuthProviderConfig resolveOAuthConfig(FactoryAPI driver, ConnectionOptions options)
    {
      // The registry is looked up per driver, so different drivers can register different configs.
      OAuthConfigRegistry registry = OAuthConfigRegistry.getInstance(driver.getDriver());
      String resolverProperty = registry.getAppResolver();
      // With no resolver property configured, the config registered under "default" is used.
      if (StringUtils.isNullOrEmpty(resolverProperty))
        return registry.getConfig("default");
      String appName = options.getString(resolverProperty);
      // The resolver property names another option that holds the app name. For example, if the
      // resolver is AppName and that option holds reporting, the config for reporting is returned;
      // an empty app name returns null.
      return StringUtils.isNullOrEmpty(appName) ? null : registry.getConfig(appName);
    }
  }
