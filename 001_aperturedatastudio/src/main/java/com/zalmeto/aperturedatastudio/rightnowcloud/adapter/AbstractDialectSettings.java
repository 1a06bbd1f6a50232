package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Define driver configuration options for the cloud driver.
 */
public abstract class
        AbstractDialectSettings
        extends OptionsParser {

    static String revision2 = "$Revision$";

    /* Value constants */
    public static final int LOCAL_TABLES_NONE = 0;
    public static final int LOCAL_TABLES_ENABLED = 1;

    public static final int DEFAULT_LOCAL_TABLES = 0;

    /**
     * Longest keywordconflictsuffix that validate accepts. Longer values raise a value error.
     */
    public static final int MAX_SUFFIX_LENGTH = 5;

    /* Key constants */

    public abstract String getDialectName();

    static final String LOCAL_TABLES_KEY = "localtables";
    public static final String UPPERCASE_IDENTIFIERS_KEY = "uppercaseidentifiers";
    static final String KEYWORD_CONFLICT_SUFFIX_KEY = "keywordconflictsuffix";

    /* Parsed property values */

    private int localTables;
    private boolean uppercaseIdentifiers;
    private String keywordConflictSuffix;
    /**
     * strictKeywords and autoQuote are not read from the options string. They change only through
     * their setters.
     */
    private boolean strictKeywords = false;
    private boolean autoQuote = false;

    /* Register legal keys */
    static {
        // Registered in a static block, so the keys are known before any instance parses its
        // options.
        registerKey(LOCAL_TABLES_KEY);
        registerKey(UPPERCASE_IDENTIFIERS_KEY);
        registerKey(KEYWORD_CONFLICT_SUFFIX_KEY);
    }


    /**
     * Create a settings object with a string of options.
     * Throw an exception if the options are invalid.
     *
     * @param options options to parse
     */
    protected AbstractDialectSettings(String options, ErrorFactory error) throws SchemaException {
        super(options, error);
    }


    @Override
    protected void validate() throws SchemaException {
        // localtables must be 0 or 1. Any other value raises a value error naming the key.
        localTables = getIntOption(LOCAL_TABLES_KEY, DEFAULT_LOCAL_TABLES);
        if (localTables != LOCAL_TABLES_NONE && localTables != LOCAL_TABLES_ENABLED) {
            throw errorFactory.valueError(LOCAL_TABLES_KEY);
        }
        // Identifiers are uppercase when the option is absent.
        uppercaseIdentifiers = getBooleanOption(UPPERCASE_IDENTIFIERS_KEY, true);
        // The default is the empty string, which passes the length check below.
        keywordConflictSuffix = getOption(KEYWORD_CONFLICT_SUFFIX_KEY, "");
        if (keywordConflictSuffix.length() > MAX_SUFFIX_LENGTH) {
            throw errorFactory.valueError(KEYWORD_CONFLICT_SUFFIX_KEY);
        }
    }

    /**
     * Return true if identifiers are configured to be uppercase.
     *
     * @return uppercase identifiers setting
     */
    public boolean isUppercaseIdentifiers() {
        return uppercaseIdentifiers;
    }

    /**
     * Return the setting for the localtables property.
     *
     * @return localtables property
     */
    public int getLocalTables() {
        return localTables;
    }


    /**
     * Return the suffix string that is added when an identifier
     * conflicts with a reserved word.
     *
     * @return conflict suffix string
     */
    public String getKeywordConflictSuffix() {
        return keywordConflictSuffix;
    }


    /**
     * Append the parsed property values to the builder.
     *
     * @param ctx builder to receive property values
     */
    protected void appendOptions(StringBuilder ctx) {
        // Produces key=value; for each option. With the defaults this gives
        // uppercaseidentifiers=true;localtables=0;keywordconflictsuffix=;
        ctx.append(UPPERCASE_IDENTIFIERS_KEY);
        ctx.append("=");
        ctx.append(uppercaseIdentifiers);
        ctx.append(";");
        ctx.append(LOCAL_TABLES_KEY);
        ctx.append("=");
        ctx.append(localTables);
        ctx.append(";");
        ctx.append(KEYWORD_CONFLICT_SUFFIX_KEY);
        ctx.append("=");
        ctx.append(keywordConflictSuffix);
        ctx.append(";");
    }

    /**
     * Return the strict keywords flag.
     *
     * @return true if strict keyword mapping is set
     */
    public boolean isStrictKeywords() {
        return strictKeywords;
    }

    public void setStrictKeywords(boolean strictKeywords) {
        this.strictKeywords = strictKeywords;
    }

    /**
     * Returns a flag indicating that generated sql should always be quoted.
     *
     * @return flag indicating to auto quote
     */
    public boolean isAutoQuote() {
        return autoQuote;
    }

    /**
     * Set a flag indicating that generated sql should always be quoted.
     *
     * @param autoQuote flag indicating to auto quote
     */
    public void setAutoQuote(boolean autoQuote) {
        this.autoQuote = autoQuote;
    }

    public String getDialect() {
        return getDialectName();
    }
}
