package org.apache.olingo.odata2.client.api.edm;

import org.apache.olingo.odata2.api.edm.EdmException;

/** Stand-in for the OData2 client library's parsed metadata document: it yields the EDM. */
public class EdmDocument {
  private final ClientEdm edm;

  public EdmDocument(ClientEdm edm) {
    this.edm = edm;
  }

  public ClientEdm getEdm() throws EdmException {
    return edm;
  }
}
