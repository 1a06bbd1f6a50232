package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.util.ArrayList;

/**
 * An untyped growable list.
 */
public class ObjectList extends ArrayList<Object> {

  private static final long serialVersionUID = 1L;

  public Object elementAt(int index) {
    return get(index);
  }

  public void append(Object item) {
    add(item);
  }

  /** Keeps the first newSize items. */
  public void truncate(int newSize) {
    removeRange(newSize, size());
  }
}
