/*
 * Pages an OData request by setting $top and $skip on one Olingo URIBuilder, which getUri then
 * builds.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.client.api.uri.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PagedRequest;

import java.net.URI;

public class ODataPagedUri extends PagedRequest {

    private final URIBuilder uriBuilder;

    public ODataPagedUri(URIBuilder uriBuilder, int pageSize) {
        super(pageSize);
        this.uriBuilder = uriBuilder;

    }

    @Override
    public URI getUri() {
        return uriBuilder.build();
    }

    @Override
    public void fetchPage() {
        // Example: pageSize 100, remaining 30 and offset 200 give top 30 and skip 200, with the
        // builder changed in place.
        uriBuilder.top(Math.min(pageSize, remaining));
        uriBuilder.skip(offset);

    }


}
