package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.PropertiesLoader;

import java.io.IOException;
import java.util.Properties;

/**
 * The database metadata of a connection. The driver's version is the "version" entry (major.minor)
 * of the product's properties file, e.g. jdbc/db2/db2.properties.
 */
public class BaseDatabaseMetaData {
  public BaseConnection connection;
  public MetaDataContext context;

  /** Made by name for the reflective creator; initMetaData sets it up. */
  public BaseDatabaseMetaData() {
  }

  public BaseDatabaseMetaData(BaseConnection connection, MetaDataContext context) {
    initMetaData(connection, context);
  }

  public void initMetaData(BaseConnection connection, MetaDataContext context) {
    this.connection = connection;
    this.context = context;
  }

  private int versionPart(int index) {
    String product = connection.productId.toLowerCase();
    Properties build;
    try {
      build = new PropertiesLoader(BaseDatabaseMetaData.class,
          "/com/zalmeto/aperturedatastudio/jdbc/" + product + "/" + product + ".properties").load();
    } catch (IOException e) {
      build = new Properties();
    }
    String[] parts = build.getProperty("version", "0.0").split("\\.");
    return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
  }

  public int getDriverMajorVersion() {
    return versionPart(0);
  }

  public int getDriverMinorVersion() {
    return versionPart(1);
  }
}
