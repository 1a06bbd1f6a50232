/*
 * Plugs the Jira driver into the REST adapter framework under the name "Jira". Its overrides
 * return a new JiraSession for each createSession call and a new JiraMetaData for each
 * createNativeMetaData call. They also supply a fixed version string and the shared JSON type
 * factory.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException2;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.JsonDataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RestDriverBase;

/**
 * JiraFactory is an implementation of DriverFactory used to create
 * instances of JiraMetaData and JiraSession.
 */
public class JiraFactory extends RestDriverBase {

  /**
   * creates a JIRA driver factory implementation for the adapter framework
   */
  public JiraFactory() {
    super("Jira");
  }

  @Override
  public Request createSession(ConnectionInfo conn, PropertySet props,
                               PropertySet connProps, DatabaseInfo meta) throws ApiException2 {
    // Passes this factory so each session can reach it; the argument order matches JiraSession's
    // constructor.
    return new JiraSession(this, conn, props, connProps, meta);
  }

  @Override
  public NativeMetaData createNativeMetaData(DatabaseInfo meta, PropertySet connProps) throws ApiException2 {
    // JiraMetaData takes its arguments in a different order: meta first, then this factory, then
    // the connection properties.
    return new JiraMetaData(meta, this, connProps);
  }

  @Override
  public String getVersion() {
    return "1";
  }

  @Override
  public TypeFactory<?> getTypeFactory() {
    // One shared JsonDataType instance serves every caller.
    return JsonDataType.INSTANCE;
  }
}
