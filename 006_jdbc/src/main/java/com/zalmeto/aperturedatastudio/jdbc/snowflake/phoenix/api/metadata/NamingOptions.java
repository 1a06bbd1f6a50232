package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * The settings that decide how mapped names are made: upper-casing, what happens to special
 * characters (SpecialCharBehavior), and the suffix added to a name that is a reserved word.
 */
public interface NamingOptions {

    /** 1 replaces special characters, 2 removes them; other values keep them. */
    int getSpecialCharBehavior();

    boolean isUppercaseIdentifiers();

    String getKeywordConflictSuffix();
}
