package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api;

import org.apache.http.client.CookieStore;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ConnectSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;

/**
 * Base of the drivers: the factory of their sessions, native metadata, request pool and cookie
 * stores. The members kept are those the adapter layer uses.
 */
public abstract class AbstractDriver {
  private final String driverUrl;
  private RequestPool requestPool;

  protected AbstractDriver(String driverUrl) {
    this.driverUrl = driverUrl;
  }

  public abstract Session createSession(ConnectSpec connectSpec, PropertySet driverProps, PropertySet sessionProps, MetaSource metaSource);

  public CookieStore createCookieStore() {
    return null;
  }

  public abstract NativeMetaData createNativeMetaData(MetaSource source, PropertySet driverProps);

  public MetaMapBuilder createMetaMapBuilder() {
    return new MetaMapBuilder(this);
  }

  public RequestPool createRequestPool() {
    return null;
  }

  /** The driver's one pool, created on first use. */
  public final synchronized RequestPool getRequestPool() {
    if (this.requestPool == null) {
      this.requestPool = this.createRequestPool();
    }
    return this.requestPool;
  }

  /** The version of the jar's manifest, or the driver's own version when run from classes. */
  public final String getBuildNumber() {
    String implementationVersion = this.getClass().getPackage().getImplementationVersion();
    return implementationVersion != null ? implementationVersion : this.getVersion();
  }

  public abstract String getVersion();

  public final String getDriver() {
    return this.driverUrl;
  }
}
