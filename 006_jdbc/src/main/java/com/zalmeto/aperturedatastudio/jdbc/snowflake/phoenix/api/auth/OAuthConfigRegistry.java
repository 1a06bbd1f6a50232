package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.JsonPreprocessor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance of this class holds information read from an oauth2.dat configuration file
 */
public class OAuthConfigRegistry {

  /**
   * These are used to (lazily) create the singleton instances, one per product name
   */
  private static Map<String, OAuthConfigRegistry> instances = new HashMap<>();

  /**
   * Provider configurations keyed by their name
   */
  private final Map<String, OAuthProviderConfig> configs;

  /**
   * Value of the oAuthAppResolver entry of the configuration file
   */
  private String appResolver = null;

  private OAuthConfigRegistry() {
    configs = new HashMap<>();
  }

  /**
   * This method should be used to retrieve the singleton instance for the identified product (appName)
   * It will be created lazily as necessary
   *
   * @param appName - name of the product, oauth2.dat is in a folder named this
   * @return The single instance of this class for this product
   */
  public static synchronized OAuthConfigRegistry getInstance(String appName) {
    // The method is synchronized on the class, so load runs at most once per appName even with
    // concurrent callers. If load throws, nothing is stored, and the next call tries again.
    OAuthConfigRegistry reg = instances.get(appName);
    if (reg == null) {
      reg = new OAuthConfigRegistry();
      reg.load(appName);
      instances.put(appName, reg);
    }
    return reg;
  }

  /**
   * This method attempts to open the OAuth2 config file for the product and load the configuration
   *
   * @param appName - name of the product
   */
  void load(String appName) {
    try {
      InputStream is = openResource(appName);
      // A missing resource leaves the registry empty. getConfig and getAppResolver then return
      // null.
      if (is != null) {
        String oauth2text = new String(StringUtils.readBytes(is, null), StringUtils.UTF8);

        if (oauth2text != null) {
          oauth2text = JsonPreprocessor.getInstance().preprocess(oauth2text);

          parseConfig(oauth2text);
        }
      }
    } catch (IOException ex) {
      // Read errors and bad resource paths are rethrown as Phoenix errors, not returned.
      throw PhoenixErrorFactory.createErrorWithCause(null, ex, 9900);
    } catch (URISyntaxException urix) {
      throw PhoenixErrorFactory.createUriSyntaxError(urix);
    }
  }

  /**
   * Open the oauth2.dat resource stream for the specified product
   *
   * @param appName - name of application
   * @return the input stream for the resource (null if not found)
   */
  InputStream openResource(String appName) throws URISyntaxException {
    // The product name is lower-cased for the path. "Snowflake" reads
    // /com/zalmeto/aperturedatastudio/jdbc/snowflake/oauth2/oauth2.dat.
    return AbstractPhoenixSession.getResourceStream(null, null, String.format("/com/zalmeto/aperturedatastudio/jdbc/%s/oauth2/oauth2.dat", appName.toLowerCase()));
  }

  /**
   * For a JSON String in OAuth2 config file format, low level parse it to load to instance variables
   *
   * @param jsonString String in JSON format
   */
  private void parseConfig(String jsonString) {

    try {
      JsonNode rootNode = StringUtils.JSON_MAPPER.readTree(jsonString);
      JsonNode oauth = rootNode.get("oAuth");
      // If oAuth is not an array, no providers are loaded. When two entries share a name, the
      // later one replaces the earlier.
      if (oauth != null && oauth.isArray()) {
        for (JsonNode node : oauth) {
          // Get the configuration
          OAuthProviderConfig config = new OAuthProviderConfig(node);
          configs.put(config.getName(), config);
        }
      }
      JsonNode resolverNode = rootNode.get("oAuthAppResolver");
      // The resolver stays null when the key is absent. Otherwise it is the node's text form.
      this.appResolver = resolverNode != null ? resolverNode.asText() : null;
    } catch (IOException e) {
      throw PhoenixErrorFactory.createErrorWithCause(null, e, 9900);
    }
  }

  /**
   * Find the configuration information for a specific OAuthProvider from the registry
   *
   * @param name the name of the authentication provider to look up
   * @return an OAuthProviderConfig object containing the configuration, or null if not found
   */
  public OAuthProviderConfig getConfig(String name) {
    // Returns null for unknown names and when no config file was found.
    return configs.get(name);
  }

  /**
   * Get the value of the oAuthAppResolver entry
   *
   * @return - the configured String or null if none specified
   */
  public String getAppResolver() {
    return appResolver;
  }
}
