package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties resource that lies in the package of a given class.
 */
public class PropertiesLoader {

  private final Class<?> owner;
  private final String name;

  public PropertiesLoader(Class<?> owner, String name) {
    this.owner = owner;
    this.name = name;
  }

  /** A missing resource gives empty properties; a resource that cannot be read throws. */
  public Properties load() throws IOException {
    Properties props = new Properties();
    try (InputStream in = owner.getResourceAsStream(name)) {
      if (in != null) {
        props.load(in);
      }
    }
    return props;
  }
}
