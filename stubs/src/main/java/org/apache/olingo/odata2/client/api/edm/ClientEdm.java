package org.apache.olingo.odata2.client.api.edm;

import java.util.List;

import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmAssociation;
import org.apache.olingo.odata2.api.edm.EdmComplexType;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFunctionImport;
import org.apache.olingo.odata2.api.edm.EdmServiceMetadata;

/**
 * Stand-in for the OData2 client library's EDM: the EDM read
 * from a service's $metadata by the published EntityProvider.readMetadata.
 */
public class ClientEdm implements Edm {
  private final Edm edm;

  public ClientEdm(Edm edm) {
    this.edm = edm;
  }

  @Override
  public EdmEntityContainer getEntityContainer(String name) throws EdmException {
    return edm.getEntityContainer(name);
  }

  @Override
  public EdmEntityType getEntityType(String namespace, String name) throws EdmException {
    return edm.getEntityType(namespace, name);
  }

  @Override
  public EdmComplexType getComplexType(String namespace, String name) throws EdmException {
    return edm.getComplexType(namespace, name);
  }

  @Override
  public EdmAssociation getAssociation(String namespace, String name) throws EdmException {
    return edm.getAssociation(namespace, name);
  }

  @Override
  public EdmServiceMetadata getServiceMetadata() {
    return edm.getServiceMetadata();
  }

  @Override
  public EdmEntityContainer getDefaultEntityContainer() throws EdmException {
    return edm.getDefaultEntityContainer();
  }

  @Override
  public List<EdmEntitySet> getEntitySets() throws EdmException {
    return edm.getEntitySets();
  }

  @Override
  public List<EdmFunctionImport> getFunctionImports() throws EdmException {
    return edm.getFunctionImports();
  }
}
