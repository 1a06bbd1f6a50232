package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.DriverFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RestLoader;

/**
 * JiraMetaData is a meta data manager for a JIRA native driver.
 */
public class JiraMetaData extends MetaDatabase {

  /**
   * getDefaultSchema returns this name.
   */
  public static final String defaultSchemaName = "JIRA";

  /**
   * creates a new instance of JiraMetaData
   *
   * @param meta
   * @param factory
   * @param props
   */
  public JiraMetaData(DatabaseInfo meta, DriverFactory factory, PropertySet props) {
    super(meta, factory, props);
  }

  @Override
  public int getExpectedVersion() {
    return 1;
  }

  @Override
  public String getDatabaseVersion() {
    // When no version has been set, the version reported is "1", which matches getExpectedVersion.
    if (databaseVersion == null)
      return "1";
    return databaseVersion;
  }

  @Override
  protected String getDefaultSchema() {
    return defaultSchemaName;
  }

  @Override
  protected RestLoader createRestLoader() {
    // A new loader is created on every call, tied to this metadata instance.
    return new RestLoader(this);
  }
}
