/*
 * Compares strings with a java.text.Collator built for a language and country, optionally
 * upper-casing both values first so that case is ignored. The first constructor builds and
 * configures a new collator and names the comparator. The second derives a comparator that shares
 * the source's locale, collator and case flags under a new name space, records the source's name
 * space as its base, and takes its own ordering. compare reduces the collator's result to -1, 0 or
 * 1.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names.NameSpace;

import java.text.Collator;
import java.util.Locale;

public class CollatorStringComparator extends AbstractStringComparator {

  private Collator collator;

  /* package */ CollatorStringComparator(
                            String name,
                            String language,
                            String country,
                            int strength,
                            int decomposition,
                            boolean caseInsensitive,
                            Boolean strict) {
    locale = new Locale(language, country);
    collator = Collator.getInstance(locale);
    // Negative strength or decomposition values leave the locale's default in place, so only
    // non-negative arguments are applied.
    if (strength >= 0)
      collator.setStrength(strength);
    if (decomposition >= 0)
      collator.setDecomposition(decomposition);
    // A null strict keeps whatever strictOrdering already holds.
    if (strict != null)
      this.strictOrdering = strict;
    collator.getStrength();
    caseSensitive = false;
    nameSpace = Names.create(name, true, 15);
    this.ordering = Ordering.DEFAULT;
    this.caseInsensitive = caseInsensitive;
    resolved = true;
  }

  /* package */ CollatorStringComparator(NameSpace nameSpace, CollatorStringComparator other, Ordering ordering, Boolean strict) {
    this.nameSpace = nameSpace;
    this.locale = other.locale;
    // The same collator instance is assigned, so the derived comparator orders exactly as its
    // source does.
    this.collator = other.collator;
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
    return !caseInsensitive;
  }

  @Override
  public int compare(String value1, String value2) {
    int result;
    if (caseInsensitive)
      result = collator.compare(toUpperCase(value1), toUpperCase(value2));
    else
      result = collator.compare(value1, value2);
    // Only the sign of the collator's result is kept, so a result of 7 becomes 1 and a result of
    // -3 becomes -1.
    return (result == 0) ? 0 : ((result < 0) ? -1 : 1);
  }

}
