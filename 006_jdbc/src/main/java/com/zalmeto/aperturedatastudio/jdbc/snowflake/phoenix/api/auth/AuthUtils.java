/*
 * Helpers for the authenticators. resolveServiceUrl turns a service URL that may be relative into
 * an absolute one built from the connection options, keeping any scheme prefix. matchesOption
 * checks whether an option name appears among the tokens of a pattern.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.client.utils.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.ZephyrDialect;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

class AuthUtils {

  private AuthUtils() {}

  static AuthSpec resolveServiceUrl(ConnectionOptions options, String serviceUrl) {

    if (serviceUrl == null) {
      return null;
    }

    AuthSpec as = new AuthSpec(serviceUrl);
    String url = as.target;
    // Absolute http or https URLs are returned unchanged, so the server name, port and path
    // options are never applied to them.
    if (url.startsWith("http:") || url.startsWith("https:")) {
      return as;
    }
    // A leading {host} placeholder is dropped and the host comes from the options below, so
    // {host}/token becomes /token.
    if (url.startsWith("{host}")) {
      url = url.substring(6);
    }

    String encryptionMethod = options.getString("encryptionMethod");
    Integer portNumber = options.getInteger("portnumber");

    String serverName = null;
    // A ZephyrDialect driver's base URI takes precedence; the servername option is only read when
    // no base URI is found.
    AbstractDriver driver = MetaDatabase.findFactory(options.getDriverContext().getDriver());
    if (driver instanceof ZephyrDialect) {
      serverName = ((ZephyrDialect)driver).getBaseUri();
    }
    if (serverName == null) {
      serverName = options.getString("servername");
    }

    URIBuilder uriBuilder = AbstractPhoenixSession.getAugmentedServiceNameBuilder(encryptionMethod, serverName,
        portNumber, options.getString("ServerPath"), url, null);

    // The scheme parsed from the original string is carried over to the rebuilt URL.
    return new AuthSpec(as.scheme, uriBuilder.toString());
  }

  /**
   * Tokens that are blank or start with a single quote are literals such as ':' and never match.
   * Other tokens may list alternatives separated by '|', compared case-insensitively, so User|UID
   * matches uid.
   */
  static boolean matchesOption(String[] optionNamesArray, String optionName) {

    for (String options : optionNamesArray) {
      if (StringUtils.isBlank(options)) {
        continue;
      }
      // pick out literals (single-quoted) and skip them.
      char ch = options.charAt(0);
      if (ch == '\'') {
        continue;
      }
      String[] optionNames = StringUtils.split((CharSequence) options, '|');
      for (String name : optionNames) {
        if (name.equalsIgnoreCase(optionName)) {
          return true;
        }
      }
    }
    return false;
  }
}
