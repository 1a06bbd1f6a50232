package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

/**
 * A class of the driver jar, whose code source tells where the jar lies (shown on the About page).
 */
final class DriverJarLocator {
    private DriverJarLocator() {
    }
}
