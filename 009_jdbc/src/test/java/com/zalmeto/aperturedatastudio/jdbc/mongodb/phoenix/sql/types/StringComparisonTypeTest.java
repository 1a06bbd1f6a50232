package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringComparisonTypeTest {

    @Test
    void upperCaseCompareSortsLettersBeforeUnderscore() {
        StringComparisonType ignoreCase = new StringComparisonType(false);
        StringComparisonType upperCase = new StringComparisonType(false, true);
        // compareToIgnoreCase folds to lower case, where '_' (0x5F) sorts before 'a' (0x61) ...
        assertEquals(1, ignoreCase.compare("a", "_"));
        // ... while upper-casing puts 'A' (0x41) before '_'.
        assertEquals(-1, upperCase.compare("a", "_"));
        assertEquals(0, upperCase.compare("Abc", "aBC"));
        assertEquals(-1, upperCase.compare("ab", "ABC"));
        assertEquals(1, new StringComparisonType(true).compare("a", "B"));
    }

    @Test
    void onlyCaseSensitiveComparisonPadsSpaces() {
        assertTrue(new StringComparisonType(true).isPadSpaces());
        assertFalse(new StringComparisonType(false).isPadSpaces());
        assertFalse(new StringComparisonType(false).isCaseSensitive());
    }
}
