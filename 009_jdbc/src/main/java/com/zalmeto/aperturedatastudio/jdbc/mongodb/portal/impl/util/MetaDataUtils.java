package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Questions about the server's metadata model.
 */
public final class MetaDataUtils {

  private MetaDataUtils() {
  }

  /** True when tables are qualified by catalog in data manipulation statements. */
  public static boolean supportsCatalogs(DatabaseMetaData dbMeta) throws SQLException {
    return dbMeta.supportsCatalogsInDataManipulation();
  }
}
