package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * Parallel arrays: ids[i], values[i] and flags[i] belong together. size() counts ids, so values
 * and flags must be at least as long as ids.
 */
public final class ValueStore {
  
  private static String footprint = "$Revision$";

  private int[] ids;

  private Object[] values;

  private boolean[] flags;

  // set once the store was cleared or reset; isAllNull then answers true without checking the values
  private boolean cleared;

  /**
   * The arrays are kept as passed, so unquoting rewrites the caller's values array in place.
   */
  public ValueStore(int[] ids, Object[] values, boolean[] flags, boolean unquoteValues) {
    this.ids = ids;
    this.values = values;
    this.flags = flags;
    if (unquoteValues) {
      stripQuotes();
    }
  }

  // iterate over all objects and strip quotes if they are Strings
  private void stripQuotes() {
    unquoteValues('\"', '\"');
  }

  /**
   * Removes the given start and end characters from every String value that is enclosed by them.
   * 
   * @param start character to check at the start of the String (and removed)
   * @param end character to check at the end of the String (and removed)
   */
  public void unquoteValues(char start, char end) {
    for (int i = 0, max = values.length; i < max; i++) {
      Object value = values[i];
      // Requiring length > 1 stops a lone quote from counting as both start and end. Only one pair
      // is removed: "\"ab\"" becomes "ab", and "\"\"" becomes "".
      if ((value instanceof String) && (value != null) && (((String)value).length() > 1)) {
        String str = (String)value;
        int last = str.length() - 1;
        if ((str.charAt(0) == start) && (str.charAt(last) == end)) {
          str = str.substring(1, last);
          values[i] = str;
        }
      }
    }
  }

  public int size() {
    int len = 0;
    if (ids != null) {
      len = ids.length;
    }
    return len;
  }

  public boolean isAllNull() {
    if (cleared) {
      return true;
    }
    // An empty or null-id store reports all-null.
    for (int i = 0, len = size(); i < len; i++) {
      if (values[i] != null) {
        return false;
      }
    }
    return true;
  }

  /**
   * A convenience method to search the ids and return the value with the matching id.
   */
  public Object getById(int id) {
    // With duplicate ids the first match wins. An unknown id returns null, which looks the same as
    // a stored null.
    for (int i = 0, len = size(); i < len; i++) {
      if (ids[i] == id) {
        return values[i];
      }
    }
    return null;
  }

  /**
   * A convenience method to search the ids and set the value with the matching id to the given
   * value.
   */
  public void setById(int id, Object value) {
    int index = indexOf(id);
    if (index >= 0) {
      setValue(index, value);
    }
  }

  /**
   * A convenience method to search the ids and return the flag related to the value with the
   * matching id.
   */
  public boolean isFlagById(int id) {
    int index = indexOf(id);
    return (index >= 0) && flags[index];
  }

  public Object getValue(int index) {
    return values[index];
  }

  public void setValue(int index, Object value) {
    values[index] = value;
  }

  public boolean getFlag(int index) {
    return flags[index];
  }

  public int getId(int index) {
    return ids[index];
  }

  public void clearById(int id) {
    int index = indexOf(id);
    if (index >= 0) {
      values[index] = null;
    }
  }

  public void clearAll() {
    for (int i = 0, len = size(); i < len; i++) {
      values[i] = null;
    }
    cleared = true;
  }

  /** Marks the store as cleared; unless the values are to be preserved, they are also nulled out.
   * 
   * @param isPreserveValues whether or not to preserve the array of values in the valueStore */
  public void reset(boolean isPreserveValues) {
    cleared = true;
    if (!isPreserveValues) {
      clearAll();
    }
  }

  private int indexOf(int id) {
    for (int i = 0, len = size(); i < len; i++) {
      if (ids[i] == id) {
        return i;
      }
    }
    return -1;
  }

  public void setFlagById(int id, boolean flag) {
    int index = indexOf(id);
    if (index >= 0) {
      flags[index] = flag;
    }
  }

}
