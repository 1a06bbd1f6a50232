package com.zalmeto.aperturedatastudio.jdbc.greenplum.base;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection properties, by name in any case.
 */
public class BaseConnectionProperties {
  private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public String get(String name) {
    return values.get(name);
  }

  public void setProperty(String name, String value) {
    values.put(name, value);
  }

  public String getUser() {
    return get("user");
  }

  public char[] getPassword() {
    String password = get("password");
    return password == null ? null : password.toCharArray();
  }
}
