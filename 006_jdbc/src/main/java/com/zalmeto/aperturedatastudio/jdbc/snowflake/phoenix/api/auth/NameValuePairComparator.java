package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.NameValuePair;

import java.util.Comparator;

/**
 * Provides a Comparator for NameValuePair objects based strictly on the name.
 */
public class NameValuePairComparator implements Comparator {

  /**
   * Pairs will be sorted case sensitive by name.
   *
   * @param o1 first object
   * @param o2 second object
   *
   * @return 0, less than 0, or greater than 0
   */
  public int compareByName(NameValuePair o1, NameValuePair o2) {
    // Case-sensitive String order, so "B" sorts before "a". A null name on o1 throws.
    return o1.getName().compareTo(o2.getName());
  }

  @Override
  public int compare(Object o1, Object o2) {
    // Raw Comparator: arguments that are not NameValuePair throw ClassCastException.
    return compareByName((NameValuePair)o1, (NameValuePair)o2);
  }
}
