package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IdentifierTruncatorTest {

    @Test
    void reservedWordsGetTheSuffix() {
        IdentifierTruncator names = new IdentifierTruncator(true, "_X");
        names.register("T", "SELECT", null);
        names.register("T", "AMOUNT", null);
        assertTrue(names.lookupName("T", "SELECT").startsWith("SELECT_X_"), names.lookupName("T", "SELECT"));
        assertEquals("AMOUNT", names.lookupName("T", "AMOUNT"));
    }
}
