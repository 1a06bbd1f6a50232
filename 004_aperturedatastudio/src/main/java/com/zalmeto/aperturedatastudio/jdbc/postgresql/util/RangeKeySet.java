package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of int keys, such as the node kinds a writer leaves out.
 */
public class RangeKeySet {

  private final Set<Integer> keys = new HashSet<>();

  public void add(int key) {
    keys.add(key);
  }

  public boolean contains(int key) {
    return keys.contains(key);
  }
}
