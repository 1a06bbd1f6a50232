/*
 * Compares strings with an ICU Collator for the given locale, optionally upper-casing both values
 * first so that case is ignored, and reduces each result to -1, 0 or 1.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;
import com.ibm.icu.text.Collator;

import java.util.Locale;

public class IcuStringComparator extends AbstractStringComparator {

  private Collator collator;

  public IcuStringComparator(Locale locale, boolean caseInsensitive) {
    collator = Collator.getInstance(locale);
    // A frozen ICU collator cannot be changed afterwards and may be shared across threads.
    collator.freeze();
    // For a French locale, with English as the default display locale, the name is "ICU French",
    // or "ICU French UCC" when the comparator is case-insensitive.
    String name = "ICU " + locale.getDisplayLanguage();
    if (caseInsensitive)
      name += " UCC";
    nameSpace = Names.create(name, true, 15);
    this.locale = locale;
    this.caseInsensitive = caseInsensitive;
    this.ordering = Ordering.DEFAULT;
    this.resolved = true;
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
    return (result == 0) ? 0 : ((result < 0) ? -1 : 1);
  }

}
