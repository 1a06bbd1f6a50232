package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.util.ArrayList;

/**
 * An untyped growable list of parameters, nodes and rows.
 */
public class ParameterList extends ArrayList<Object> {
  private static final long serialVersionUID = 1L;

  public Object getElement(int index) {
    return get(index);
  }

  public void addItem(Object item) {
    add(item);
  }

  /** Keeps the first newSize items. */
  public void truncate(int newSize) {
    removeRange(newSize, size());
  }
}
