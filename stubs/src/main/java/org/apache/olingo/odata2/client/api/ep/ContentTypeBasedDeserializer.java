package org.apache.olingo.odata2.client.api.ep;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;

/**
 * Stand-in for the OData2 client library's reader of one content type (Atom or JSON), done by the
 * published EntityProvider.
 */
public class ContentTypeBasedDeserializer {
  private final String contentType;

  public ContentTypeBasedDeserializer(String contentType) {
    this.contentType = contentType;
  }

  public ODataFeed readFeed(EdmEntitySet entitySet, EntityStream stream) throws EntityProviderException {
    return EntityProvider.readFeed(contentType, entitySet, stream.getContent(), properties(stream));
  }

  public ODataEntry readEntry(EdmEntitySet entitySet, EntityStream stream) throws EntityProviderException {
    return EntityProvider.readEntry(contentType, entitySet, stream.getContent(), properties(stream));
  }

  private static EntityProviderReadProperties properties(EntityStream stream) {
    return stream.getReadProperties() != null ? stream.getReadProperties().getReadProperties()
        : EntityProviderReadProperties.init().build();
  }
}
