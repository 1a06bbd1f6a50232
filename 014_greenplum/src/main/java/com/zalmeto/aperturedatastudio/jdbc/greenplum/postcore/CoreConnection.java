package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseExceptions;

/**
 * The core connection: its properties (the loaders read them under both names) and the encoding
 * of its character data.
 */
public class CoreConnection extends BaseConnection {
  public final BaseConnectionProperties properties;
  public final BaseConnectionProperties connectionProperties;
  public String encoding = "UTF-8";

  public CoreConnection(BaseConnectionProperties properties) {
    super(new BaseExceptions());
    this.properties = properties;
    this.connectionProperties = properties;
  }

  public int getDefaultPort() {
    return 5432;
  }
}
