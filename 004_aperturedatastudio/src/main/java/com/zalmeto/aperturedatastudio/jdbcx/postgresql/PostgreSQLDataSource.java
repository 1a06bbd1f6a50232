/*
 * Data source that adds two settings, an Azure tenant ID and a code page override, on top of those
 * handled by PostCoreDataSource. It carries both into the connection property string and into the
 * JNDI Reference. The constructor can preset the tenant ID from the AZURETENANTID entry of the
 * inherited connection properties file, and it ignores an empty entry.
 */
package com.zalmeto.aperturedatastudio.jdbcx.postgresql;

import com.zalmeto.aperturedatastudio.jdbcx.postgresql.postcore.PostCoreDataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * PostgreSQL data source to store PostgreSQL know basic connection properties
 */
public class PostgreSQLDataSource extends PostCoreDataSource
{
  public PostgreSQLDataSource()
  {
    if (connectionPropertiesFile != null && (!connectionPropertiesFile.isEmpty()))
    {
      String safeValue = (String) connectionPropertiesFile.get("AZURETENANTID");
      if (safeValue != null && safeValue.length() > 0)
        setAzureTenantID(safeValue);
    }
  }

  @SuppressWarnings("WeakerAccess")
  public void setAzureTenantID(String azureTenantId)
  {
    azureTenantID = azureTenantId;
  }

  @SuppressWarnings("WeakerAccess")
  public String getAzureTenantID()
  {
    return azureTenantID;
  }

  @Override
  protected String implGetPropertyNameValuePairs() throws SQLException
  {
    // Settings are appended only when non-null, and both fields start as empty strings, so they
    // are appended even when unset. For example, tenant "t1" with no override gives the parent
    // string plus ";azureTenantID=t1;codePageOverride=;".
    String connectionProperties = super.implGetPropertyNameValuePairs();
    if (azureTenantID != null)
      connectionProperties += ";azureTenantID=" + azureTenantID;
    if (codePageOverride != null)
      connectionProperties += ";codePageOverride=" + codePageOverride + ";";
    return connectionProperties;
  }

  @Override
  protected void implAddProperties(Reference reference)
  {
    super.implAddProperties(reference);
    // These address names are the same ones PostgreSQLDataSourceFactory reads back.
    if (azureTenantID != null)
    {
      StringRefAddr stringRefAddr = new StringRefAddr("azureTenantID", azureTenantID);
      reference.add(stringRefAddr);
    }

    if (codePageOverride != null)
    {
      StringRefAddr stringRefAddr = new StringRefAddr("codePageOverride", codePageOverride);
      reference.add(stringRefAddr);
    }
  }

  String azureTenantID = "";

  public String getCodePageOverride()
  {
    return codePageOverride;
  }

  public void setCodePageOverride(String codePageOverride)
  {
    this.codePageOverride = codePageOverride;
  }

  String codePageOverride = "";


}
