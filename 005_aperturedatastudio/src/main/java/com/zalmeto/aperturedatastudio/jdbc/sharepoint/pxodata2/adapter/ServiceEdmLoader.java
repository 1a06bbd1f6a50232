/*
 * Loads the OData 2 entity data model for one service URL through an ODataRequest, at most once.
 * It keeps either the loaded model or the RuntimeException the load threw. run can be called on
 * the current thread or on another thread, and callers check getFailure after it returns.
 * configure then copies the service URL, the default flag and a name into an ODataMetaPackage.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter;

import org.apache.olingo.odata2.api.edm.Edm;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.core.StringUtil;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataRequest;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaPackage;

public class ServiceEdmLoader implements Runnable {

  private final boolean makeDefault;
  private String connectionName;
  private Edm edm;
  private final String serviceUrl;
  private final ODataRequest metadataProvider;
  private RuntimeException failure;
  private volatile boolean completed;

  public ServiceEdmLoader(
     ODataRequest metadataProvider
    , String serviceUrl
    , boolean makeDefault
  ) {
    this.metadataProvider = metadataProvider;
    this.serviceUrl = serviceUrl;
    this.makeDefault = makeDefault;
  }

  @Override
  public void run() {
    // completed is volatile, so this unlocked check skips the lock once loading is done. loadEdm
    // checks again under the lock, so concurrent run calls load only once.
    if(!completed) {
      loadEdm();
    }
  }

  private synchronized void loadEdm() {
    if(!completed) {
      try {
        edm = metadataProvider.loadClientEdm(serviceUrl);
      } catch (RuntimeException ex) {
        failure = ex;
      }
      // The flag is set even when the load failed, so this loader never retries, and a new loader
      // is needed to try again.
      completed = true;
    }
  }

  public void setConnectionName(String name) {
    connectionName = name;
  }

  public String getConnectionName() {
    return connectionName;
  }

  public Edm getEdm() {
    return edm;
  }

  public String getServiceUrl() {
    return serviceUrl;
  }

  public void configure(String defaultName, ODataMetaPackage metapackage) {
    if(makeDefault) {
      metapackage.setDefault(true);
    }
    // Falls back to defaultName when no connection name was set or the name is blank.
    metapackage.setName(StringUtil.isBlank(connectionName) ? defaultName : connectionName);
    metapackage.setServiceUrl(serviceUrl);
  }

  public RuntimeException getFailure() {
    return failure;
  }
}
