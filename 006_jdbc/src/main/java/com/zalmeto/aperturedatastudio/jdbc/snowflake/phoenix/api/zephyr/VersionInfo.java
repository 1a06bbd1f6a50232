package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;

import java.util.Arrays;

/**
 * The target REST environment version information.
 */
public class VersionInfo {

    /**
     * An optional name associated with this version data.
     */
    private String name;

    /**
     * The API version which the REST endpoint supports, such as "4.0".
     */
    private String version;

    /**
     * A human-readable version which the REST endpoint supports.
     */
    private String build;

    /**
     * The driver to be used when connecting.
     */
    private String driver;

    /**
     * Constructs a default instance.
     */
    public VersionInfo() {
    }

    /**
     * Constructs an instance using the given dialect
     * 
     * @param dialect
     *            the dialect to base our initial state on
     */
    public VersionInfo(ZephyrDialect dialect) {
        this.name = null;
        setVersion(dialect.getVersion());
        this.build = null;
        this.driver = dialect.getDriver();
    }
    
    /**
     * Cache for toString(); every setter that changes versionParts must reset it to null, or stale
     * text is returned.
     */
    private String cachedString = null;
    /**
     * Always four numeric parts, zero-filled, so "4.0" is held as 4, 0, 0, 0.
     */
    private final int[] versionParts = {0, 0, 0, 0};
    
    /**
     * Zeroes all parts first, so a shorter array leaves trailing zeros; more than four elements
     * makes System.arraycopy throw. The version string is left as it was.
     */
    public void setVersionParts(final int[] versionParts) {
        Arrays.fill(this.versionParts, 0);
        System.arraycopy(versionParts, 0, this.versionParts, 0, versionParts.length);
        this.cachedString = null;
    }

    /**
     * Associates a name with this version data.
     * 
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the API version which the REST endpoint supports, such as "4.0".
     * The dot-separated numeric parts are extracted as well.
     * 
     * @param version
     *            the version to set
     */
    public void setVersion(String version) {
        Arrays.fill(versionParts, 0);
        this.version = version;
        // Only the first four dot-separated tokens are read, so "1.2.3.4.5" yields 1, 2, 3, 4.
        for (int i = 0; i < versionParts.length; i++) {
            final String part = StringUtils.nthToken(version, i, '.');
            if (part == null) {
                break;
            }
            // A token with any non-digit counts as 0, so "4.0-beta" yields 4, 0, 0, 0.
            this.versionParts[i] = parseDigits(part);
        }
        this.cachedString = null;
    }

    /**
     * Set a human-readable version which the REST endpoint supports.
     * 
     * @param build
     *            the build to set
     */
    public void setBuild(String build) {
        this.build = build;
    }

    /**
     * Set the driver to be used when connecting.
     * 
     * @param driver
     *            the driver to set
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * Retrieve the name of this version
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieve the API version which the REST endpoint supports, such as "4.0".
     * 
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Retrieve a human-readable version which the REST endpoint supports.
     * 
     * @return the build
     */
    public String getBuild() {
        return build;
    }

    /**
     * Retrieve the driver to be used when connecting.
     * 
     * @return the driver
     */
    public String getDriver() {
        return driver;
    }
    
    /**
     * Gets the version parts extracted from the current version. For example,
     * version "1.2.3" will result with parts of 1, 2, 3, 0.
     * 
     * @return the parts
     */
    public int[] getVersionParts() {
        // Returns the live array, not a copy; changing it alters this object without clearing the
        // cached string.
        return versionParts;
    }
    
    /**
     * Parses an unsigned decimal number. Returns 0 for null or for text
     * containing any non-digit character.
     */
    private static int parseDigits(CharSequence intText) {
        if (intText == null) {
            return 0;
        }
        // An empty token passes the loop and yields 0.
        int temp = 0;
        for (int i = 0; i < intText.length(); i++) {
            final char digit = intText.charAt(i);
            if (digit < '0' || digit > '9') {
                return 0;
            }
            temp = (10 * temp) + (digit - '0');
        }
        return temp;
    }

    @Override
    public String toString() {
        if (cachedString != null) {
            return cachedString;
        }
        if (versionParts == null) {
            return version;
        }
        // Trailing zero parts are dropped, but the first part is always printed: 4,0,0,0 gives
        // "4", 1,0,2,0 gives "1.0.2" and 0,0,0,0 gives "0". The text comes from the parts, not
        // from the version string.
        int extraParts = 4;
        while (extraParts > 0 && versionParts[extraParts - 1] == 0) {
            extraParts--;
        }
        StringBuilder buf = new StringBuilder().append(versionParts[0]);
        for (int i = 1; i < extraParts; i++) {
            buf.append('.').append(versionParts[i]);
        }
        cachedString = buf.toString();
        return cachedString;
    }
    
}
