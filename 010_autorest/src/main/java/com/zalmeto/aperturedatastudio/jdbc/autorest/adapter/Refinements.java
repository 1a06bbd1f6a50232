/*
 * Picks an optional refiner for an outgoing REST request from a fixed, ordered list.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.refiners.GoogleGzipRefiner;
import com.zalmeto.aperturedatastudio.jdbc.autorest.refiners.RestRefiner;

class Refinements {

  private Refinements() {}

  /**
   * Order matters: find returns the first entry whose appliesTo accepts the request.
   */
  private static final RestRefiner[] refiners = new RestRefiner[] {
          new GoogleGzipRefiner()
  };

  // returns null when no refiner applies to the request
  static RestRefiner find(ConnectionContext context, HttpRequestBase method) {
    // The scheme check is case-sensitive, so a URI written with "HTTPS" also gets no refiner.
    if(!"https".equals(method.getURI().getScheme()))
      return null; // only https requests are refined
    for(RestRefiner refiner : refiners)
      if(refiner.appliesTo(context, method))
        return refiner;
    return null;
  }
}
