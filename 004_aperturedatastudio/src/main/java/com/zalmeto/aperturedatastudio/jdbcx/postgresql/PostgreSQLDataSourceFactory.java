/*
 * Rebuilds a PostgreSQLDataSource from a JNDI Reference. The parent factory loads the common
 * settings first, then the azureTenantID and codePageOverride entries written by
 * PostgreSQLDataSource are copied straight into its fields. A missing entry leaves the field at
 * its empty-string default.
 */
package com.zalmeto.aperturedatastudio.jdbcx.postgresql;

import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseDataSource;
import com.zalmeto.aperturedatastudio.jdbcx.postgresql.postcore.PostCoreDataSourceFactory;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Loads the PostgreSQLDataSource properties from a Reference
 */
public class PostgreSQLDataSourceFactory extends PostCoreDataSourceFactory
{
  public PostgreSQLDataSourceFactory()
  {
  }

  @Override
  protected void implLoadProperties(Reference reference, BaseDataSource baseDataSource)
  {
    super.implLoadProperties(reference, baseDataSource);
    // A data source of any other type throws ClassCastException here, which the
    // NullPointerException handlers below do not catch.
    PostgreSQLDataSource postgreSQLDataSource = (PostgreSQLDataSource) baseDataSource;
    try
    {
      RefAddr refAddr;
      if ( (refAddr = reference.get("azureTenantID")) != null )
        postgreSQLDataSource.azureTenantID = (String)refAddr.getContent();
    }
    catch( NullPointerException e )
    { /* ignore */ }

    try
    {
      RefAddr refAddr;
      if ((refAddr = reference.get("codePageOverride")) != null)
        postgreSQLDataSource.codePageOverride = (String) refAddr.getContent();
    } catch (NullPointerException e)
    { /* ignore */ }
  }
}
