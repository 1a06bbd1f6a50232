package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.AbstractStringComparator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.IcuStringComparator;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class CollationsTest {

    @Test
    void defaultCollationIgnoresCaseAndCollationZeroDoesNot() {
        AbstractStringComparator def = (AbstractStringComparator) Collations.getDefaultCollation();
        assertFalse(def.isCaseSensitive());
        assertEquals(0, def.compare("abc", "ABC"));
        assertTrue(def.compare("ab", "ABC") < 0);

        AbstractStringComparator zero = (AbstractStringComparator) Collations.getCollationZero();
        assertTrue(zero.isCaseSensitive());
        assertTrue(zero.compare("B", "a") < 0);
        assertEquals("SQL_TEXT", zero.getCollator().getName());
    }

    @Test
    void icuCollationOrdersByLanguageAndUpperCasesWhenAsked() {
        IcuStringComparator german = new IcuStringComparator(Locale.GERMAN, true);
        assertEquals("ICU " + Locale.GERMAN.getDisplayLanguage() + " UCC", german.getCollator().getName());
        assertFalse(german.isCaseSensitive());
        assertEquals(0, german.compare("straße", "STRASSE"));
        assertTrue(german.compare("Äpfel", "Birnen") < 0);
    }
}
