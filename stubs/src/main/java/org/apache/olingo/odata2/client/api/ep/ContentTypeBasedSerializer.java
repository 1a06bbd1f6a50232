package org.apache.olingo.odata2.client.api.ep;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.processor.ODataResponse;

/**
 * Stand-in for the OData2 client library's writer of one content type (Atom or JSON), done by the
 * published EntityProvider, which writes the properties the entity holds only (a MERGE changes
 * those alone); the response's entity is the written payload as an InputStream.
 */
public class ContentTypeBasedSerializer {
  private final String contentType;

  public ContentTypeBasedSerializer(String contentType) {
    this.contentType = contentType;
  }

  public ODataResponse writeEntry(EdmEntitySet entitySet, Entity entity) throws EntityProviderException {
    EntitySerializerProperties settings = entity.getWriteProperties();
    EntityProviderWriteProperties properties = EntityProviderWriteProperties
        .serviceRoot(settings != null ? settings.getServiceRoot() : null)
        .omitJsonWrapper(false)
        .isDataBasedPropertySerialization(true)
        .build();
    return EntityProvider.writeEntry(contentType, entitySet, entity.getProperties(), properties);
  }
}
