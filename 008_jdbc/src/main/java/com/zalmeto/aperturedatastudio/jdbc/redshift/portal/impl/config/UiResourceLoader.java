/*
 * Serves a UI resource whose name, after dropping a trailing .gz, ends the request path.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.io.IOException;

public class UiResourceLoader {
  private final BaseDriver driver;
  private final Caller caller;

  UiResourceLoader(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Checks the driver's UI resources in order and returns the first match. For example,
   * "/ui/app.js" matches "app.js.gz", which is then served under the name "app.js". Null means no
   * resource matched.
   */
  public ResponseBuilder loadUiResource(String requestPath) throws IOException {
    for (String resource : driver.getUIResources()) {
      if (resource.endsWith(".gz")) {
        resource = resource.substring(0, resource.length() - 3);
      }

      if (requestPath.endsWith(resource)) {
        return new ResponseBuilder()
            .contentType(MIME.fromFile(resource))
            .resource(driver, resource)
            .status(200);
      }
    }

    return null;
  }
}
