package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.http.HttpHeaders;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.SqlExceptions;

import java.io.IOException;
import java.io.InputStream;

/** An HTTP connection to the server, with the cookie store and credentials of the session that opened it. */
public class ODataRequest {
    protected final CloseableHttpClient httpClient;
    protected final Object errorContext;

    public ODataRequest(CookieStore cookieStore, String user, String password, Object errorContext) {
        HttpClientBuilder builder = HttpClientBuilder.create().setDefaultCookieStore(cookieStore);
        if (user != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
            builder.setDefaultCredentialsProvider(credentials);
        }
        httpClient = builder.build();
        this.errorContext = errorContext;
    }

    /** Fetches the service's $metadata document and parses it with Olingo's OData2 parser. */
    public Edm loadEdm2(String serviceUrl) {
        String metadataUrl = serviceUrl.endsWith("/") ? serviceUrl + "$metadata" : serviceUrl + "/$metadata";
        HttpGet get = new HttpGet(metadataUrl);
        get.setHeader(HttpHeaders.ACCEPT, "application/xml");
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new IOException("HTTP " + status + " from " + metadataUrl);
            }
            try (InputStream in = response.getEntity().getContent()) {
                return EntityProvider.readMetadata(in, false);
            }
        } catch (IOException | EntityProviderException e) {
            throw SqlExceptions.create(errorContext, e, 9504);
        }
    }
}
