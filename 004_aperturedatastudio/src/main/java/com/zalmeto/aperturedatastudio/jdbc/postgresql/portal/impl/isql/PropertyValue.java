package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.isql;

/**
 * Holds a property value entered in the tool.
 * <p>
 * A value is either a plain string or a char array read from a secret prompt. A value may also be a
 * reference of the form {@code ${name}} or {@code ${name}*}, which is resolved from the system properties,
 * or from the environment when the name is preceded by {@code env.}. A trailing {@code *} marks the
 * referenced value as masked.
 */
class PropertyValue {

    /** A secret char array if this is the case. */
    final char[] secretChars;
    /** A plain string value, if this is the case. */
    final String plainValue;
    /** If this is a reference then this is the property or environment name to resolve. */
    final String resolvedValue;
    /** True if this is a secret value, false if this is a plain value. */
    final boolean masked;

    /** Initialize for a secret string value. */
    PropertyValue (final char[] secretChars) {
        // Values from a secret prompt are always masked, whatever they contain.
        this.plainValue = null;
        this.secretChars = secretChars;
        this.masked = true;

        final String value = parseReference(secretChars);
        // The Y/N flag is dropped because masking is already fixed for secrets.
        this.resolvedValue = (value == null ? null : value.substring(1));
    }

    /** Initialize for a plain string value. */
    PropertyValue (final String plainValue) {
        this.plainValue = plainValue;
        this.secretChars = null;

        final String value = parseReference(plainValue.toCharArray());
        // A plain value is masked only as a reference ending in '*'; "${env.DB_PASSWORD}*" gives
        // "Yenv.DB_PASSWORD".
        this.masked = (value != null && value.charAt(0) == 'Y');
        this.resolvedValue = (value == null ? null : value.substring(1));
    }

    @Override
    public String toString () {
        // A masked value never shows its reference or its resolved text.
        return (this.masked ? "<masked>" : this.plainValue);
    }

    /**
     * Return the property's value. Property references are resolved. User prompts are returned as-is.
     *
     * @return The resolved reference if this value is a reference, otherwise the value as entered. A
     *         reference that cannot be resolved gives {@code null}.
     */
    String getValue () {
        // References are resolved on every call, so a changed property or variable is seen by the
        // next connect.
        return this.resolvedValue != null ? resolveReference() : (this.masked ? new String(this.secretChars) : this.plainValue);
    }

    /** Prompt the user for a secret value. */
    static PropertyValue promptSecret (final String str) {
        return new PropertyValue(InteractiveSql.readSecret(str));
    }

    /** Prompt the user for a plain value. */
    static PropertyValue promptText (final String str) {
        return new PropertyValue(InteractiveSql.readInput(str));
    }

    // Resolve a property reference specified as ${...}.
    private String resolveReference () {
        if (this.resolvedValue.startsWith("env.")) {
            // "env.DB_PASSWORD" reads the environment variable DB_PASSWORD.
            return System.getenv(this.resolvedValue.substring(4));
        }
        return System.getProperty(this.resolvedValue);
    }

    /**
     * Parse a property value to determine if this is a reference to the system properties or the environment.
     * <p>
     * Example Syntax:
     * <ul>
     * <li>{@code abc} // Plain value, gives {@code null}</li>
     * <li>{@code ${user.home}} // Resolve system property user.home, gives {@code Nuser.home}</li>
     * <li>{@code ${env.DB_PASSWORD}*} // Masked, resolve environment variable DB_PASSWORD, gives {@code Yenv.DB_PASSWORD}</li>
     * </ul>
     * The prefacing {@code Y} or {@code N} indicates if this is a masked property value.
     *
     * @param value   Property value to examine.
     * @return The prefaced property name to resolve or {@code null} if this is not a reference.
     */
    private String parseReference (final char[] value) {
        // 0: nothing seen, 1: '$', 2: '${', 3: '${...}', 4: '${...}*'
        int state = 0;

        // The size of the referenced name
        int tokenLength = 0;
        // Any character other than '$', '{', '}' or '*' outside the braces returns null at once,
        // so "x${a}" and "${a}b" are plain values.
        for (final Character ch : value) {
            switch (ch) {
            case '$':
                if (state == 0) {
                    state++;
                } else if (state == 2) {
                    tokenLength++;
                } else if (state == 1) {
                    return null;
                }
                break;
            case '*':
                if (state == 3) {
                    state++;
                } else if (state == 2) {
                    tokenLength++;
                } else if (state < 2) {
                    return null;
                }
                break;
            case '{':
                if (state == 1) {
                    state++;
                } else if (state == 2) {
                    tokenLength++;
                } else if (state == 0) {
                    return null;
                }
                break;
            case '}':
                if (state == 2) {
                    state++;
                } else if (state < 2) {
                    return null;
                }
                break;
            default:
                if (state == 2) {
                    // Collecting the next part of a reference.
                    tokenLength++;
                    break;
                }
                // Any other character outside the braces means this is not a reference
                return null;
            }
        }


        // Look for the full token
        if (state > 2) {
            // The name is taken to start right after "${"; "${user.home}" has tokenLength 9 and
            // gives "Nuser.home".
            return (state > 3 ? 'Y' : 'N') + new String(value, 2, tokenLength);
        }

        // An unfinished form such as "$" or "${abc" is treated as a plain value.
        return null;
    }
}
