package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

/**
 * The portal's place in the class path: the about page reports the location of the archive that
 * holds this class as the driver's location.
 */
final class PortalConfig {
  private PortalConfig() {
  }
}
