/*
 * Fills a connection's JDBC database metadata from its session. It sets the version string, major
 * and minor numbers, product name and a read-only flag from the driver's options. If the session
 * also returns passthrough metadata, a DatabaseMetadataSnapshot in the first row is copied over
 * these fields, so server data replaces the values set earlier.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.AbstractMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

import java.sql.SQLException;
import java.util.logging.Level;

public class PhoenixMetaData extends AbstractMetaData
{
  private static String footprint = "$Revision$";

  public PhoenixMetaData(BasePhoenixConnection conn)
      throws SQLException
  {
    super(conn);
    String version = conn.getSession().getDatabaseVersion();
    if (version == null)
      version = "0.0.0.0";
    databaseVersion = version;
    int[] versionOrder = parseVersion(version);
    majorVersion = new Integer(versionOrder[0]);
    minorVersion = new Integer(versionOrder[1]);
    productName = conn.getDatabaseProductName();
    String className = conn.getClass().getName();
    // Strips the package and the ImplConnection suffix, e.g. a.b.XImplConnection gives X, which
    // keys the driver options.
    className = className.substring(className.lastIndexOf('.') + 1,
        className.lastIndexOf("ImplConnection"));
    // The default here is false when *readonly is unset, unlike open, which defaults it to true.
    readOnly = MetaDatabase.optionsFor(className).getBoolean("*readonly",
        Boolean.valueOf(false));
    applyServerResult(conn);
  }


  private void applyServerResult(BasePhoenixConnection conn)
  {
    QueryResult result = conn.getSession().getPassthroughMetaData();
    if (null != result)
    {
      // An error result is thrown rather than ignored, so construction fails when the server
      // reports one.
      if (result.isError())
        throw ExceptionFactory.error(result);
      RowNavigator navigator = result.getNavigator();
      if (navigator.next())
      {
        Object[] values = navigator.getCurrentRow();
        // The snapshot is copied only when the first row has exactly one value; other row shapes
        // and an empty result leave the fields as set above.
        if ((null != values) && (values.length == 1))
          ((DatabaseMetadataSnapshot) values[0]).copyTo(this);
      }
    }
  }

  static int VERSION_COMPONENT_COUNT = 4;

  /**
   * Reads up to four dot-separated integers, and parts not given stay 0, e.g. 3.6 gives [3,6,0,0].
   * A non-numeric part or a fifth part throws inside the loop. The exception is logged at CONFIG
   * and the parts parsed so far are kept, e.g. 4.0-rc1 gives [4,0,0,0].
   */
  public static int[] parseVersion(String version)
  {
    int[] rc = new int[VERSION_COMPONENT_COUNT];
    try
    {
      String[] parts = StringUtils.split((CharSequence) version, '.');
      for (int i = 0; i < parts.length; i++)
        rc[i] = Integer.parseInt(parts[i]);
    }
    catch (Exception ex)
    {
      if (LogBuilder.LOGGER.isLoggable(Level.CONFIG))
        LogBuilder.LOGGER.logp(
            Level.CONFIG, LogBuilder.LOGGER.getName(),
            "PhoenixMetaData.parseDatabaseVersionNumber",
            "Unable to parse: " + version,
            ex);
    }
    return rc;
  }
}
