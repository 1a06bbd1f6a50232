package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

import java.util.Properties;

/**
 * Reads well-known entries of parsed connection properties (keys are lower case).
 */
final class PropertiesUtil {

  private PropertiesUtil() {
  }

  static String getCreateMap(Properties properties) {
    return properties.getProperty("createmap");
  }
}
