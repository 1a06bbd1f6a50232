/*
 * Sets every name-length limit to the connection's name type length, which already has one
 * subtracted, so the default 128 becomes 127. Catalog names get the same limit only when catalogs
 * are enabled, otherwise zero.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift;

import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.RedshiftDatabaseMetaData;

import java.sql.SQLException;

public class RedshiftImplDatabaseMetaData extends RedshiftDatabaseMetaData {

  public RedshiftImplDatabaseMetaData(RedshiftImplConnection connection) throws SQLException {
    super(connection);
    int nameTypeLength = connection.getNameTypeLength();
    maxCursorNameLength = nameTypeLength;
    maxColumnNameLength = nameTypeLength;
    maxProcedureNameLength = nameTypeLength;
    maxSchemaNameLength = nameTypeLength;
    maxTableNameLength = nameTypeLength;
    maxUserNameLength = nameTypeLength;

    if (baseConnection.catalogsEnabled()) {
      maxCatalogNameLength = nameTypeLength;
    } else {
      maxCatalogNameLength = 0;
    }
  }
}
