package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.util.Properties;

/**
 * Reads a driver URL into connection properties.
 */
public interface BaseURLParser {

  /** Fills props from url; false when the URL is not one of this driver. */
  boolean parse(String driverId, String url, Properties props);
}
