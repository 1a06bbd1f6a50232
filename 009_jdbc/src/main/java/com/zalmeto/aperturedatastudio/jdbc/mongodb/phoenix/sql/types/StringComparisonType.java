/*
 * Compares strings by plain character order rather than locale rules, either case-sensitively or
 * ignoring case. The derived constructor copies a base type's settings under another column
 * reference and collation mode. Space padding applies only to case-sensitive instances.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRefs;

import java.util.Locale;

public class StringComparisonType extends CollationType {

    StringComparisonType(boolean caseSensitive) {
        String name = CASE_INSENSITIVE_NAME;
        if (caseSensitive) {
            name = CASE_SENSITIVE_NAME;
        }
        locale = Locale.ENGLISH;
        this.columnRef = ColumnRefs.newColumnRef(name, false, 15);
        this.caseSensitive = caseSensitive;
        this.ready = true;
    }

    StringComparisonType(boolean caseSensitive, boolean upperCaseCompare) {
        this(caseSensitive);
        // Only takes effect when caseSensitive is false, since compare checks caseSensitive first.
        this.upperCaseCompare = upperCaseCompare;
    }

    StringComparisonType(ColumnRefs.ColumnRef derivedColumnRef,
                         CollationType base, CollationMode collationMode, Boolean padSpacesOverride) {
        columnRef = derivedColumnRef;
        locale = base.locale;
        caseSensitive = base.caseSensitive;
        upperCaseCompare = base.upperCaseCompare;
        ready = true;
        this.collationMode = collationMode;
        baseColumnRef = base.columnRef;
        // A null override keeps whatever padSpacesOverride value the instance already has.
        if (padSpacesOverride != null) {
            this.padSpacesOverride = padSpacesOverride;
        }
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public int compare(String left, String right) {
        int result;
        if (caseSensitive) {
            result = left.compareTo(right);
        } else {
            // Upper-casing each char differs from compareToIgnoreCase, which also compares
            // lower-case forms: '_' against 'a' gives 1 here (95 > 'A' 65) but -1 there (95 < 97).
            if (this.upperCaseCompare) {
                int l1 = left.length();
                int l2 = right.length();
                int min = Math.min(l1, l2);
                for (int i = 0; i < min; i++) {
                    char c1 = Character.toUpperCase(left.charAt(i));
                    char c2 = Character.toUpperCase(right.charAt(i));
                    if (c1 < c2) {
                        return -1;
                    }
                    if (c1 > c2) {
                        return 1;
                    }
                }
                // All chars up to the shorter length are equal, so the shorter string sorts first,
                // e.g. "ab" before "abc".
                return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
            } else {
                result = left.compareToIgnoreCase(right);
            }
        }
        return result == 0 ? 0 : result < 0 ? -1 : 1;
    }

    @Override
    public boolean isPadSpaces() {
        return caseSensitive && padSpacesOverride;
    }
}
