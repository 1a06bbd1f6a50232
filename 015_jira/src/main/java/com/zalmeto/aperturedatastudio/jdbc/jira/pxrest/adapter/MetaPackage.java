package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativeDatabase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativePackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable;

/**
 * <p>
 * Package (schema) of the native metadata of a Pxrest data provider.
 * </p>
 *
 */
public class MetaPackage extends NativePackage
{

  public MetaPackage (NativeDatabase database)
  {
    super(database);
  }


  /**
   * Factory method to create a sub-type of a QueryMetadata
   *
   * @return a non-null instance of the sub-type of a QueryMetadata
   */
  @Override
  public QueryMetadata newQueryMetadata ()
  {
    return new MetaTable(this);
  }

  /**
   * Both factory methods return MetaTable, which MetaDatabase relies on when it casts tables.
   */
  @Override
  public MetadataTable newTable ()
  {
    return newQueryMetadata();
  }
}
