package org.apache.olingo.odata2.client.api.ep;

import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;

/**
 * Stand-in for the OData2 client library's read settings; they
 * map onto the published EntityProviderReadProperties.
 */
public class DeserializerProperties {
  private final EntityProviderReadProperties readProperties;

  private DeserializerProperties(EntityProviderReadProperties readProperties) {
    this.readProperties = readProperties;
  }

  public static DeserializerPropertiesBuilder init() {
    return new DeserializerPropertiesBuilder();
  }

  public EntityProviderReadProperties getReadProperties() {
    return readProperties;
  }

  /** Builds the settings: the defaults of EntityProviderReadProperties. */
  public static class DeserializerPropertiesBuilder {
    public DeserializerProperties build() {
      return new DeserializerProperties(EntityProviderReadProperties.init().build());
    }
  }
}
