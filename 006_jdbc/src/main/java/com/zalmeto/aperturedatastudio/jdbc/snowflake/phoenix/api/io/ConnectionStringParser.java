package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionStringTokenizer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.TokenOffsetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class processes a connection string of properties in the
 * format of: "KEY=VALUE".
 */
public abstract class ConnectionStringParser {

    static String footprint = "$Revision$";

    protected final PhoenixErrorFactory errorBuilder;
    /**
     * Kept by reference, not copied. It maps each key accepted in the string to the name the value
     * is stored under, so aliases mapping to one name share a single value, and the last non-empty
     * one in the string wins.
     */
    protected final HashMap<String, String> knownKeys;

    /** Connection string text without the tokens whose keys are raw values */
    private final StringBuilder remainder;

    private final String connectionString;

    /** Property values parsed from the connection string, by mapped key */
    private final HashMap<String, String> properties;

    /**
     * Parses the connection string, mapping each key through knownKeys.
     */
    protected ConnectionStringParser(final HashMap<String, String> knownKeys, String connectionString,
            final PhoenixErrorFactory errorBuilder) throws PhoenixException {
        this.remainder = new StringBuilder();
        this.errorBuilder = errorBuilder;
        // A null string is parsed exactly as an empty one.
        if (connectionString == null) {
            connectionString = "";
        }
        this.knownKeys = knownKeys;
        this.connectionString = connectionString;
        this.properties = new HashMap<String, String>();

        final ConnectionStringTokenizer tokenizer = new ConnectionStringTokenizer(this.connectionString);
        int offset = tokenizer.getStartOffset();
        final int length = tokenizer.getLength();
        int tokenLength;
        while (offset < length) {
            boolean raw = false;
            try {
                tokenLength = tokenizer.scanToken(offset);
            } catch (final TokenOffsetException e) {
                // A token that cannot be scanned stops parsing with error 9501, passing the
                // failing offset as the message argument.
                throw errorBuilder.createError(e, 9501, new Object[] { e.getOffset() });
            }
            final String key = tokenizer.getKey();
            // Tokens with an empty key skip the lookup and are always copied to the remainder.
            if (key.length() != 0) {
                final String mapped = knownKeys.get(key);
                if (mapped == null) {
                    throw errorBuilder.createNameError(key);
                } else if (isDeprecatedKey(mapped)) {
                    throw errorBuilder.createNameError(key);
                }
                // isDeprecatedKey and isRawValue run inside this constructor, before subclass
                // fields are initialised, so overrides must not depend on those fields.
                raw = isRawValue(mapped);
                final String assigned = tokenizer.getValue();
                // An empty value leaves the key unset, so an earlier value for it survives and the
                // getters fall back to their default.
                if (assigned.length() != 0) {
                    setProperty(mapped, assigned);
                }
            }
            // The remainder is built from the exact source text of each token, so it keeps the
            // original spelling and separators of every key that is not a raw value.
            if (!raw) {
                final String text = this.connectionString.substring(offset, offset + tokenLength);
                this.remainder.append(text);
            }
            offset += tokenLength;
        }
    }

    public String getRemainder() {
        return this.remainder.toString();
    }

    protected static void putKey(final HashMap<String, String> map, final String key) {
        map.put(key, key);
    }

    protected static void putEntry(final HashMap<String, String> map, final String key, final String value) {
        map.put(key, value);
    }

    /**
     * Returns the value of the specified key, defaulting to the passed default.
     */
    protected String getStringProperty(final String key, final String defaultValue) {
        final String value = this.properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Returns the integer value of the specified key, defaulting to the passed default. Throws a value error
     * if the value can not be parsed
     */
    protected int getIntProperty(final String key, final int defaultValue) throws PhoenixException {
        final String value = this.properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        // catch NumberFormatException and rethrow as PhoenixException
        try {
            // Surrounding spaces or values beyond the int range, such as "3000000000", raise a
            // value error rather than being trimmed or clamped.
            return Integer.parseInt(value);
        } catch (final NumberFormatException ex) {
            throw errorBuilder.createValueError(key);
        }
    }

    /**
     * Returns the Boolean value of the specified key, defaulting to the passed default.
     */
    protected Boolean getBooleanProperty(final String key, final Boolean defaultValue) {
        // Matching ignores case, so "TRUE" gives true while "yes" or "1" give false.
        final String value = this.properties.get(key);
        if (value == null) {
            return defaultValue;
        }

        // caution, Boolean.parseBoolean will return false for
        // any value not "true"
        return Boolean.parseBoolean(value);
    }

    /**
     * Stores a property value, replacing any previous one.
     */
    void setProperty(final String key, final String value) {
        // A later non-empty value for the same mapped key replaces the earlier one.
        if (this.properties.get(key) != null) {
            this.properties.remove(key);
        }
        this.properties.put(key, value);
    }

    /**
     * Returns true if the supplied mapped key must be rejected.
     */
    boolean isDeprecatedKey(final String key) {
        // Package-private, so only subclasses in this package can override it.
        return false;
    }

    /**
     * Returns true if the token of the supplied mapped key is left out of the remainder.
     */
    protected boolean isRawValue(final String key) {
        return false;
    }

    /**
     * Routine to be implemented by subclasses to validate the combination of properties specified.
     */
    protected abstract void validate() throws PhoenixException;

    /**
     * Return the contents of the properties hashmap as a comma-separated string
     */
    public final String toPropertyString() {
        // HashMap iteration order is not defined, so callers must not rely on entry order; two
        // entries may come out as a="1",b="2" or b="2",a="1".
        final StringBuilder builder = new StringBuilder();
        final Iterator<Map.Entry<String, String>> iterator = this.properties.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, String> entry = iterator.next();
            builder.append((builder.length() == 0 ? "" : ",")).append(entry.getKey()).append('=')
                    .append(entry.getValue() == null ? "null" : '"' + entry.getValue() + '"');
        }
        return builder.toString();
    }

}
