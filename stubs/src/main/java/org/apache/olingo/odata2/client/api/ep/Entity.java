package org.apache.olingo.odata2.client.api.ep;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the OData2 client library's entity to write:
 * the property values of one entry and how to serialize it. The published
 * org.apache.olingo.odata2.api.ep.EntityProvider writes it (writeEntry takes the property map).
 */
public class Entity {
  private final Map<String, Object> properties = new LinkedHashMap<>();
  private EntitySerializerProperties writeProperties;

  public void addProperty(String name, Object value) {
    properties.put(name, value);
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setWriteProperties(EntitySerializerProperties writeProperties) {
    this.writeProperties = writeProperties;
  }

  public EntitySerializerProperties getWriteProperties() {
    return writeProperties;
  }
}
