/*
 * Jira REST session that keeps PxRestSession's behavior and supplies two parts: a PxRestReader as
 * the cursor over each query's results, and the jira.rest configuration URL obtained through
 * JiraConfig.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.DriverFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.PxRestReader;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.PxRestSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RestResultSet;

import java.net.URL;

public class JiraSession extends PxRestSession {

  public JiraSession(DriverFactory factory, ConnectionInfo conn, PropertySet props,
                     PropertySet driverProps, DatabaseInfo meta) {
    super(factory, conn, props, driverProps, meta);
  }

  @Override
  protected ResultCursor createReader(QueryStatement statement, RestResultSet results) {
    // Each call builds a new reader bound to this session, the statement and its results.
    return new PxRestReader(statement, this, results);
  }

  @Override
  public URL getRESTConfigUrl() {
    // Each call makes a new JiraConfig, whose path is the classpath resource
    // /com/zalmeto/aperturedatastudio/jdbc/jira/jira.rest, and resolves that path for this
    // session.
    return new JiraConfig().getConfigURL(this);
  }
}
