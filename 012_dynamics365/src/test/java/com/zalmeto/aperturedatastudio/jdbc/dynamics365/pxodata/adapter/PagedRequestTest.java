package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.olingo.client.core.ODataClientFactory;
import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.ODataPagedUri;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter.PagingUriBuilder;

class PagedRequestTest
{
    @Test
    void v4PagesAdvanceAndTheLastPageAsksOnlyForWhatRemains()
    {
        PagingUriBuilder pages = new PagingUriBuilder(
            ODataClientFactory.getClient().newURIBuilder("http://localhost/svc").appendEntitySetSegment("accounts"), 500);
        pages.setRemaining(620);
        pages.fetchPage();
        assertEquals("http://localhost/svc/accounts?%24top=500&%24skip=0", pages.getUri().toString());
        pages.advance();
        pages.fetchPage();
        assertEquals("http://localhost/svc/accounts?%24top=120&%24skip=500", pages.getUri().toString());
    }

    @Test
    void v2PagesSetTopAndSkip()
    {
        ODataPagedUri pages = new ODataPagedUri(
            new org.apache.olingo.odata2.client.api.uri.URIBuilder("http://localhost/svc").appendEntitySetSegment("Customers"), 100);
        pages.setOffset(200);
        pages.setRemaining(30);
        pages.fetchPage();
        assertEquals("http://localhost/svc/Customers?$top=30&$skip=200", pages.getUri().toString());
    }
}
