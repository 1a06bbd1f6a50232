package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.SqlExceptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * An HTTP connection to the server. Each call carries the cookie store and credentials of the
 * session that makes it, so a request the pool hands to another session keeps none of them.
 */
public class ODataRequest {
    protected final CloseableHttpClient httpClient = HttpClientBuilder.create().build();

    /** Fetches the service's $metadata document and parses it with Olingo's OData2 parser. */
    public Edm loadEdm2(ODataSession session, String serviceUrl) {
        String metadataUrl = serviceUrl.endsWith("/") ? serviceUrl + "$metadata" : serviceUrl + "/$metadata";
        try {
            return EntityProvider.readMetadata(new ByteArrayInputStream(get(session, metadataUrl, "application/xml")), false);
        } catch (IOException | EntityProviderException e) {
            throw SqlExceptions.create(session.errorContext, e, 9504);
        }
    }

    /** Reads one page of the entity set's feed in JSON; its next link leads to the following page. */
    public ODataFeed readFeed(ODataSession session, String url, EdmEntitySet entitySet) {
        try {
            return EntityProvider.readFeed("application/json", entitySet, new ByteArrayInputStream(get(session, url, "application/json")),
                                           EntityProviderReadProperties.init().build());
        } catch (IOException | EntityProviderException e) {
            throw SqlExceptions.create(session.errorContext, e, 9502);
        }
    }

    private byte[] get(ODataSession session, String url, String accept) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setHeader(HttpHeaders.ACCEPT, accept);
        try (CloseableHttpResponse response = httpClient.execute(get, session.getHttpContext())) {
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return EntityUtils.toByteArray(response.getEntity());
        }
    }
}
