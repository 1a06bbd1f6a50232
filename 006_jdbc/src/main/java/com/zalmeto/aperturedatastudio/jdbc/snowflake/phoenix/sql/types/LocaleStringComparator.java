/*
 * Compares strings by their UTF-16 chars, with no collator, in one of three modes chosen by two
 * flags. The first two constructors set the modes, and the third derives a comparator that copies
 * a source's locale and flags under a new name space with its own ordering. Strict ordering is
 * reported only in the case-sensitive mode.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names.NameSpace;

import java.util.Locale;

public class LocaleStringComparator extends AbstractStringComparator {

  /* package */ LocaleStringComparator(boolean caseSensitive) {
    String name = caseSensitive ? CASE_SENSITIVE_NAME : CASE_INSENSITIVE_NAME;
    locale = Locale.ENGLISH;
    nameSpace = Names.create(name, false, 15);
    this.caseSensitive = caseSensitive;
    this.resolved = true;
  }

  /* package */ LocaleStringComparator(boolean caseSensitive, boolean caseInsensitive) {
    this(caseSensitive);
    this.caseInsensitive = caseInsensitive;
  }

  /* package */ LocaleStringComparator(NameSpace nameSpace, AbstractStringComparator other, Ordering ordering, Boolean strict) {
    this.nameSpace = nameSpace;
    this.locale = other.locale;
    this.caseSensitive = other.caseSensitive;
    this.caseInsensitive = other.caseInsensitive;
    this.resolved = true;
    this.ordering = ordering;
    this.baseNameSpace = other.nameSpace;
    if (strict != null)
      this.strictOrdering = strict;
  }

  @Override
  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  @Override
  public int compare(String value1, String value2) {
    int result;
    // caseSensitive wins when both flags are set. When neither is set, compareToIgnoreCase is
    // used.
    if (caseSensitive)
      result = value1.compareTo(value2);
    else if (caseInsensitive) {
      int length1 = value1.length(), length2 = value2.length();
      int min = Math.min(length1, length2);
      // Only upper-casing is applied here, so "_" against "a" compares 95 with 'A' (65) and gives
      // 1. compareToIgnoreCase folds again to lower case, compares 95 with 97, and gives -1.
      for (int i = 0; i < min; i++) {
        char ch1 = Character.toUpperCase(value1.charAt(i));
        char ch2 = Character.toUpperCase(value2.charAt(i));
        if (ch1 < ch2)
          return -1;
        else if (ch1 > ch2)
          return 1;
      }
      // When one string is a prefix of the other, the shorter one sorts first: "ab" against "ABC"
      // gives -1.
      return (length1 < length2) ? -1 : ((length1 == length2) ? 0 : 1);
    }
    else
      result = value1.compareToIgnoreCase(value2);
    return (result == 0) ? 0 : ((result < 0) ? -1 : 1);
  }

  @Override
  public boolean isStrictOrdering() {
    // Case-insensitive modes never report strict ordering, because strings such as "a" and "A"
    // compare as equal.
    return caseSensitive && strictOrdering;
  }

}
