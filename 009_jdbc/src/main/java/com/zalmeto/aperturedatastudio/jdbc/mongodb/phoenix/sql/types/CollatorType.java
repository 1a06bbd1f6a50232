/*
 * Wraps a java.text.Collator built for a language and country so strings can be ordered by locale
 * rules. The first constructor builds, configures and names a new collator. The second makes a
 * variant with another column reference and collation mode, reusing the base's collator and
 * settings. In upper-case-compare mode, compare passes both strings through normalize before
 * collating.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRefs;

import java.text.Collator;
import java.util.Locale;

public class CollatorType extends CollationType {
    private Collator collator;

    CollatorType(String name, String language, String country, int strength, int decomposition, boolean upperCaseCompare, Boolean padSpacesOverride) {
        locale = new Locale(language, country);
        collator = Collator.getInstance(locale);

        // A negative strength or decomposition leaves the locale's default collator setting
        // unchanged.
        if (strength >= 0) {
            collator.setStrength(strength);
        }
        if (decomposition >= 0) {
            collator.setDecomposition(decomposition);
        }
        if (padSpacesOverride != null) {
            this.padSpacesOverride = padSpacesOverride;
        }
        collator.getStrength();
        caseSensitive = false;
        columnRef = ColumnRefs.newColumnRef(name, true, 15);
        collationMode = CollationMode.DEFAULT;
        this.upperCaseCompare = upperCaseCompare;
        ready = true;
    }

    CollatorType(ColumnRefs.ColumnRef derivedColumnRef,
                 CollatorType base, CollationMode collationMode, Boolean padSpacesOverride) {
        columnRef = derivedColumnRef;
        locale = base.locale;
        // Assigns the same collator object, so the base and derived types share it.
        collator = base.collator;
        caseSensitive = base.caseSensitive;
        this.upperCaseCompare = base.upperCaseCompare;
        ready = true;
        this.collationMode = collationMode;
        baseColumnRef = base.columnRef;
        if (padSpacesOverride != null) {
            this.padSpacesOverride = padSpacesOverride;
        }
    }

    @Override
    public boolean isCaseSensitive() {
        return !this.upperCaseCompare;
    }

    @Override
    public int compare(String left, String right) {
        int result;
        if (this.upperCaseCompare) {
            result = collator.compare(normalize(left), normalize(right));
        } else {
            result = collator.compare(left, right);
        }
        // Collator returns any negative, zero or positive int; this clamps it to -1, 0 or 1, so 42
        // becomes 1.
        return result == 0 ? 0 : result < 0 ? -1 : 1;
    }
}
