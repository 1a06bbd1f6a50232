package com.zalmeto.aperturedatastudio.jdbc.redshift;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.AbstractDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseStatement;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.BaseConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RedshiftImplConnection extends BaseConnection
{
    /**
     * Used when the connection does not name a port.
     */
    protected static final int DEFAULT_PORT = 5439;

    @Override
    protected BaseStatement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
          return new RedshiftImplStatement(this);
    }


    @Override
    public int getDefaultPort()
    {
      return DEFAULT_PORT;
    }

    @Override
    protected void initServerVersion()
    {
      // Fixed value; the server is not asked for its version.
      this.serverVersion = "32";
    }

    @Override
    public boolean supportsCatalogs() {
      return false;
    }


    @Override
    protected AbstractDatabaseMetaData createDatabaseMetaData() throws SQLException
    {
      return new RedshiftImplDatabaseMetaData(this);
    }

    private int nameTypeLength;
    /**
     *  Get the name type length.
     *
     *   The length is read once from pg_catalog.pg_type and defaults to 128.
     *
     * @return the name type length minus one.
     */
    public int getNameTypeLength()
    {
      // Zero means not yet read. A query that returns typlen 0 leaves it at zero, so the query
      // runs again on the next call.
      if (nameTypeLength == 0)
      {
         final String sSql = "SELECT t.typlen FROM pg_catalog.pg_type t, pg_catalog.pg_namespace n" +
               " WHERE t.typnamespace=n.oid AND t.typname='name' AND n.nspname='pg_catalog'";
         // The default is set before the query so that an exception or an empty result still
         // yields 128, and the method then returns 127.
         nameTypeLength = 128;
         try
         {
            try (Statement statement = jdbcConnection.createStatement())
            {
               try (ResultSet rs = statement.executeQuery(sSql))
               {
                  if (rs.next())
                  {
                     nameTypeLength = rs.getInt("typlen");
                  }
               }
            }
         }
         catch (SQLException sqle)
         {
            // Keep the default of 128 characters.
         }
      }
      // Subtract one for NULL deliminator.
      return nameTypeLength - 1;
    }

    @Override
    public boolean supportsSavepoints(){
        return true;
    }

  /**
   * Remove trailing semicolons - ";" from a SQL statement.
   * @param pSQLStatement SQL Statement that may contain trailing ";"
   * @return String with any trailing semicolons removed.
   */
  @Override
  public String stripTrailingSemicolons(String pSQLStatement)
  {
    if (pSQLStatement != null)
    {
      pSQLStatement = pSQLStatement.trim();
      // Loops so that runs of semicolons are fully removed, trimming between each. "SELECT 1 ; ;"
      // becomes "SELECT 1". Null is returned unchanged.
      while (pSQLStatement.endsWith(";"))
      {
        pSQLStatement = pSQLStatement.substring(0, pSQLStatement.length() -1).trim();
      }
    }
    return pSQLStatement;
  }
}
