package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * An untyped growable list of parameters, nodes and rows.
 */
public class ParameterList extends ObjectList {
  private static final long serialVersionUID = 1L;

  public Object getElement(int index) {
    return get(index);
  }

  public void addItem(Object item) {
    add(item);
  }
}
