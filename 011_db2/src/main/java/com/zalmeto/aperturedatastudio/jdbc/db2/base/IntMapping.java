/*
 * Wraps an int array with a one-way done flag; a null array counts as size 0.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

public final class IntMapping {
  
  private static String footprint = "$Revision$";
  
  private int[] values;

  private boolean done;

  public IntMapping(int[] vals) {
    this.values = vals;
    done = false;
  }

  public void markDone() {
    done = true;
  }

  public boolean isDone() {
    return done;
  }

  public int size() {
    int len = 0;
    if (values != null) {
      len = values.length;
    }
    return len;
  }

  public int get(int off) {
    // Offsets outside 0..size()-1, or any offset on a null array, return 0 instead of throwing.
    if (off > -1 && off < size()) {
      return values[off];
    }
    return 0;
  }

}
