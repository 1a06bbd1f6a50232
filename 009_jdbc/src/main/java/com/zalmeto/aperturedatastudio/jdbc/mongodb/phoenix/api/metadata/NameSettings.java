package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * The settings that decide how mapped names are made: what happens to special characters
 * (1 keeps them, 2 replaces runs of them with one separator), upper-casing, and the suffix added
 * to a name that is a reserved word.
 */
public interface NameSettings {

    int getSpecialCharBehavior();

    boolean useUpperCase();

    String getKeywordConflictSuffix();
}
