/*
 * Orders strings with an ICU collator for a given locale, either directly or, in
 * upper-case-compare mode, after normalize is applied to both sides.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRefs;
import com.ibm.icu.text.Collator;

import java.util.Locale;

public class IcuCollatorType extends CollationType {
    private Collator collator;

    public IcuCollatorType(Locale locale, boolean upperCaseCompare) {
        collator = Collator.getInstance(locale);

        // Freezing makes the collator immutable, so it cannot be reconfigured after construction.
        collator.freeze();
        // With an English default locale, Locale.FRENCH in upper-case-compare mode is named "ICU
        // French UCC".
        String name = "ICU " + locale.getDisplayLanguage();
        if (upperCaseCompare) {
            name = name + " UCC";
        }
        this.columnRef = ColumnRefs.newColumnRef(name, true, 15);
        this.locale = locale;
        this.upperCaseCompare = upperCaseCompare;
        collationMode = CollationMode.DEFAULT;
        ready = true;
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
        // Clamps the collator's signed result to -1, 0 or 1.
        return result == 0 ? 0 : result < 0 ? -1 : 1;
    }
}
