/*
 * Gives authenticators access to connection options, database metadata and the expansion of
 * option-name patterns into strings, which the Basic and Header authenticators use.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DatabaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

public interface AuthContext {
  ConnectionOptions getOptions();
  DatabaseMetadata getMetaMap();
  String buildStringFromPattern(String []  patternTokens);
}
