package org.apache.olingo.odata2.client.api.ep;

import java.io.InputStream;

/** Stand-in for the OData2 client library's payload to read: the content and its read settings. */
public class EntityStream {
  private InputStream content;
  private DeserializerProperties readProperties;

  public void setContent(InputStream content) {
    this.content = content;
  }

  public InputStream getContent() {
    return content;
  }

  public void setReadProperties(DeserializerProperties readProperties) {
    this.readProperties = readProperties;
  }

  public DeserializerProperties getReadProperties() {
    return readProperties;
  }
}
