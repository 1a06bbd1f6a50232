package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.util.HashMap;

//---------------------------------------------------------------------------
// *
// * DESCRIPTION: A container for column descriptors.
// *
//---------------------------------------------------------------------------

public class ColumnSet {
  /**
   * External indexes are 1-based. The per-kind counts are cached and only recomputed when they
   * have been marked invalid.
   */
  private static String footprint = "$Revision$";
  //-----------------------------------------------------------------------
  // Fields
  //-----------------------------------------------------------------------

  final static int INITIAL_CAPACITY = 16;


  /**
   * Only the first count slots are used; the remaining slots are null.
   */
  private ColumnDescriptor[] columns = new ColumnDescriptor[INITIAL_CAPACITY];

  private int count = 0; // The true count of columns in this set.

  // The following are counts of various different columns in the set. They
  // may not be valid if recount() hasn't been called.

  // Argument to getCount
  public final static int COUNT_ALL = 0; // Gets the total number of columns
  public final static int COUNT_NON_KEY = 1; // Gets the number of non-key columns
  public final static int COUNT_KEY = 2; // gets the number of key columns
  public final static int COUNT_MODIFIED = 3; // gets the number of modified columns
  public final static int COUNT_UPDATABLE = 4; // gets the number of updatable columns (case sensitive and not key)

  private boolean countsValid = false; // Indicates whether the following counts are valid

  private int keyCount;

  private int nonKeyCount;

  private int totalCount;

  private int modifiedCount;

  private int updatableCount;

  // Provide a hash table to allow fast lookup column names by label. These
  // map returns an Integer
  private HashMap indexByLabel;

  // Provide a hash table to allow fast lookup of column names by name These
  // map returns an Integer
  private HashMap indexByName;

  /**
   * The array doubles once count reaches length - 1; for example, adding at count 15 of 16 grows
   * it to 32. Every add invalidates the cached counts.
   */
  public void add(ColumnDescriptor columnDesc) {
    // If necessary, grow the array.
    if (count == columns.length - 1) {
      // Allocate a larger array
      ColumnDescriptor[] newArray = new ColumnDescriptor[columns.length * 2];
      // Copy the current array into the new one
      System.arraycopy(columns, 0, newArray, 0, columns.length);
      columns = newArray;
    }
    // Add the column to the array and increment the count
    columns[count++] = columnDesc;
    // Indicate that the counts are no longer valid.
    countsValid = false;
  }

  // Return the number of columns of the selected kind in this set
  public int getCount(int selector) {
    // Counts are recomputed lazily after add, reset, invalidate or markColumns.
    if (!countsValid) {
      recount();
    }

    switch (selector) {
      case COUNT_ALL:
        return totalCount;
      case COUNT_NON_KEY:
        return nonKeyCount;
      case COUNT_KEY:
        return keyCount;
      case COUNT_MODIFIED:
        return modifiedCount;
      case COUNT_UPDATABLE:
        return updatableCount;
      default:
        // Unknown selectors yield 0 rather than an exception.
        return 0; // Invalid selector.
    }
  }

  /**
   * A column is updatable here when it is case-sensitive and not a key column.
   */
  private void recount() {
    totalCount = count;
    keyCount = 0;
    nonKeyCount = 0;
    modifiedCount = 0;
    updatableCount = 0;

    // Count various different columns.
    for (int i = 0; i < totalCount; ++i) {
      ColumnDescriptor cd = columns[i];
      if (cd.isKey) {
        ++keyCount;
      }
      else {
        ++nonKeyCount;
      }

      if (cd.modified) {
        ++modifiedCount;
      }

      if (cd.isCaseSensitive() && !cd.isKey) {
        ++updatableCount;
      }

    }

    countsValid = true;
  }

  public ColumnDescriptor get(int index) {
    // Index 0 throws ArrayIndexOutOfBoundsException. An index past count but inside the array
    // returns null.
    return columns[index - 1]; // The index is 1-based.
  }

  // Get the whole array.
  public ColumnDescriptor[] getColumns() {
    // This is the internal array itself; its length can exceed the column count, and its trailing
    // slots are null.
    return columns;
  }

  // Set the whole array.
  public void setColumns(ColumnDescriptor[] descs) {
    // count and the cached counts are left unchanged, so the caller must keep them consistent with
    // descs.
    columns = descs;
  }

  // Whether the 1-based index lies within the non-key column count.
  public boolean isNonKeyColumn(int index) {
    if (!countsValid) {
      recount();
    }

    // Treats indexes 1 to nonKeyCount as non-key, which relies on non-key columns occupying the
    // leading positions.
    return (index <= nonKeyCount && index > 0);
  }

  // Look up a column by label, then by name, and return the 1-based index into the
  // array, or 0 if not found.
  public int findColumnIndex(String columnName) {
    if (columnName == null) {
      return 0;
    }
    int count = this.count;
    Object temp;

    // First search using label name only
    if (indexByLabel == null) {
      // The caches are created on first lookup. Entries are keyed by the exact argument spelling,
      // so "ID" and "id" are cached separately. No entry is removed by add; reset discards both
      // caches.
      indexByLabel = new HashMap(count);
    }
    else {
      temp = indexByLabel.get(columnName);
      if (temp != null) {
        return ((Integer) temp).intValue();
      }
    }

    for (int i = 0; i < count; i++) {
      // Use case-insensitive comparison and assume the label is trimmed.
      // The JDBC spec says names are case insensitive
      if (columnName.equalsIgnoreCase(columns[i].label)) {
        indexByLabel.put(columnName, new Integer(i + 1));
        return i + 1;
      }
    }
    // If not found, search using column name only
    if (indexByName == null) {
      indexByName = new HashMap(count);
    }
    else {
      temp = indexByName.get(columnName);
      if (temp != null) {
        return ((Integer) temp).intValue();
      }
    }
    for (int i = 0; i < count; i++) {
      // Use case-insensitive comparison and assume the name is trimmed.
      // The JDBC spec says names are case insensitive
      if (columns[i].name.equalsIgnoreCase(columnName)) {
        indexByName.put(columnName, new Integer(i + 1));
        return i + 1;
      }
    }

    // 0 means not found; all found indexes are 1-based.
    return 0;
  }

  public void reset() {
    // Count and the lookup caches are reset; the array and its descriptors stay allocated.
    if (columns != null) {
      count = 0;
    }
    indexByLabel = null;
    indexByName = null;
    countsValid = false;
  }

  public void invalidate() {
    countsValid = false;
  }


  /**
   * startColumn is 1-based. Key marking happens after the modified check, so a column marked as
   * key in this same call can still be marked modified. Example: startColumn 3 with 5 columns
   * handles columns 3 to 5.
   */
  public void markColumns(int startColumn, boolean isKey, ClientContext client) {
    // Mark columns from the 1-based startColumn on as modified if their usage is
    // 4 or 3, they are not part of the key and the client allows their type group.
    // Optionally mark them all as key columns.
    totalCount = count;
    for (int j = startColumn - 1; j < totalCount; ++j) {
      ColumnDescriptor cd = columns[j];

      int columnUsage = cd.getColumnUsage();
      if (columnUsage == 4 || columnUsage == 3) {
        if (!cd.isKey && !client.isExcludedTypeGroup(cd.typeGroup)) {
          cd.modified = true;
        }
      }
      if (isKey) {
        cd.isKey = true;
      }
    }

    // Mark the counts invalid, because we didn't actually count any up.
    countsValid = false;

  }
}
