/*
 * Keeps one loaded ServiceEdmLoader per service URL, so that each OData 2 service's metadata is
 * fetched once and then reused. initialize loads every URL that the connection context reports as
 * OData 2. getLoader and getEntitySet2 load any URL not yet cached when it is first asked for. A
 * loader whose load failed is not stored, so its exception reaches the caller and a later request
 * for that URL tries again.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter;

import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdmCache {
  protected final Map<String, ServiceEdmLoader> cache = new HashMap<>();
  protected boolean initialized;

  public void initialize(ConnectionContext connectionContext) {
    // The flag is set only after every OData 2 URL has loaded. If one load throws, the flag stays
    // false and the next call scans again, reusing the URLs already cached.
    if(!initialized) {
      List<String> serviceUrlList =
        connectionContext.getServiceUrlList(this);
      for(String serviceUrl : serviceUrlList) {
        if(connectionContext.isOData2(serviceUrl)) {
          getOrCreateLoader(serviceUrl, connectionContext);
        }
      }
      initialized = true;
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  public List<ServiceEdmLoader> listEdms(ConnectionContext connectionContext) {
    // Returns a copy, so callers can change the list without touching the cache. The order follows
    // HashMap iteration and is undefined.
    return new ArrayList<>(cache.values());
  }

  public EdmEntitySet getEntitySet2(String serviceUrl, String entityName,
      ConnectionContext connectionContext) throws EdmException {
    ServiceEdmLoader loader = getOrCreateLoader(serviceUrl, connectionContext);
    // The loader returned here never recorded a failure, because failed loads throw before they
    // are cached.
    EdmEntityContainer entityContainer = loader.getEdm().getDefaultEntityContainer();
    return entityContainer.getEntitySet(entityName);
  }

  public ServiceEdmLoader getLoader(
      String serviceUrl, ConnectionContext connectionContext)
  {
    return getOrCreateLoader(serviceUrl, connectionContext);
  }

  protected ServiceEdmLoader getOrCreateLoader(String serviceUrl,
      ConnectionContext connectionContext)
  {
    ServiceEdmLoader loader = cache.get(serviceUrl);
    if(loader == null) {
      // run executes on the calling thread, so the load has finished before the failure check.
      loader = new ServiceEdmLoader(connectionContext.getRequest(), serviceUrl, false);
      loader.run();
      // Rethrowing before put keeps failed loaders out of the cache, which lets the next lookup
      // for this URL build a fresh loader.
      if(loader.getFailure() != null) {
        throw loader.getFailure();
      }
      cache.put(serviceUrl, loader);
    }
    return loader;
  }

}
