package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import org.apache.olingo.client.api.uri.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PagedRequest;

import java.net.URI;

/**
 * Implements a version of {@link PagedRequest} for OData4.
 */
public class PagingUriBuilder extends PagedRequest
{
    /** The URI builder */
    private final URIBuilder uriBuilder;

    /**
     * Creates a new instance.
     * 
     * @param uriBuilder base URI
     * @param pageSize number of records per page.
     */
    public PagingUriBuilder(URIBuilder uriBuilder, int pageSize)
    {
        super(pageSize);
        this.uriBuilder = uriBuilder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getUri()
    {
        // The URI reflects the $top and $skip set by the most recent fetchPage.
        return uriBuilder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fetchPage()
    {
        // The last page is trimmed to what remains. For example, with pageSize 500 and remaining
        // 120, $top is 120.
        int actualPageSize = Math.min(pageSize, remaining);
        uriBuilder.top(actualPageSize);
        uriBuilder.skip(offset);
    }
}
