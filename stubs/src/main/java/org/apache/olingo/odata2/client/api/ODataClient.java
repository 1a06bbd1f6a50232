package org.apache.olingo.odata2.client.api;

import java.io.InputStream;

import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.client.api.edm.ClientEdm;
import org.apache.olingo.odata2.client.api.edm.EdmDocument;
import org.apache.olingo.odata2.client.api.ep.ContentTypeBasedDeserializer;
import org.apache.olingo.odata2.client.api.ep.ContentTypeBasedSerializer;
import org.apache.olingo.odata2.client.api.uri.URIBuilder;

/**
 * Stand-in for the OData2 client library's entry point: URI
 * builders, metadata reading and entry (de)serializers, done by the published
 * org.apache.olingo.odata2.api.ep.EntityProvider.
 */
public class ODataClient {
  public static ODataClient newInstance() {
    return new ODataClient();
  }

  public URIBuilder uriBuilder(String serviceRoot) {
    return new URIBuilder(serviceRoot);
  }

  public ContentTypeBasedDeserializer createDeserializer(String contentType) {
    return new ContentTypeBasedDeserializer(contentType);
  }

  public ContentTypeBasedSerializer createSerializer(String contentType) {
    return new ContentTypeBasedSerializer(contentType);
  }

  /** Reads a $metadata document; validate checks the references within it. */
  public EdmDocument readMetadata(InputStream metadata, boolean validate) throws EntityProviderException {
    return new EdmDocument(new ClientEdm(EntityProvider.readMetadata(metadata, validate)));
  }
}
