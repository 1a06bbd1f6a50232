package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.batch.BatchManager;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchRequest;
import org.apache.olingo.client.api.communication.request.cud.CUDRequestFactory;
import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRetrieveRequest;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.client.api.ep.Entity;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.DataAccessException;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ExceptionFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The HTTP side of a session: reads the services' metadata documents (once each) and runs the
 * OData 4 requests through Olingo's client and the OData 2 writes through Olingo's EntityProvider.
 * Client errors of OData 4 writes come back as DataAccessException with native code -9500.
 */
public class ODataRequest {
    private final ConnectionContext session;
    private final ODataClient odataClient = ODataClientFactory.getClient();
    private final CloseableHttpClient httpClient = HttpClients.createDefault();
    private final Map<String, byte[]> metadata = new HashMap<>();

    public ODataRequest(ConnectionContext session) {
        this.session = session;
    }

    /** The service's $metadata document, fetched once. */
    byte[] getMetadataDocument(String serviceUrl) {
        byte[] document = metadata.get(serviceUrl);
        if (document == null) {
            String url = serviceUrl.endsWith("/") ? serviceUrl + "$metadata" : serviceUrl + "/$metadata";
            HttpGet get = new HttpGet(url);
            get.setHeader(HttpHeaders.ACCEPT, "application/xml");
            document = send(get, 200, 9504);
            metadata.put(serviceUrl, document);
        }
        return document;
    }

    /** OData 2 metadata documents have EDMX version 1.0; OData 4 ones have 4.0. */
    public boolean isOData2(String serviceUrl) {
        try {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(new ByteArrayInputStream(getMetadataDocument(serviceUrl)));
            reader.nextTag();
            return "1.0".equals(reader.getAttributeValue(null, "Version"));
        } catch (XMLStreamException e) {
            throw ErrorFactory.create(session.errorContext, e, 9504);
        }
    }

    /** The service's OData 2 EDM. */
    public org.apache.olingo.odata2.api.edm.Edm loadClientEdm(String serviceUrl) {
        try {
            return EntityProvider.readMetadata(new ByteArrayInputStream(getMetadataDocument(serviceUrl)), false);
        } catch (EntityProviderException e) {
            throw ErrorFactory.create(session.errorContext, e, 9504);
        }
    }

    /** The service's OData 4 EDM. */
    public Edm loadEdm(String serviceUrl) {
        try {
            return odataClient.getReader().readMetadata(new ByteArrayInputStream(getMetadataDocument(serviceUrl)));
        } catch (RuntimeException e) {
            throw ErrorFactory.create(session.errorContext, e, 9504);
        }
    }

    public URIBuilder getOData4URIBuilder(String serviceUrl) {
        return odataClient.newURIBuilder(serviceUrl);
    }

    public ClientEntitySet getEntitySet(URI uri) {
        return retrieve(odataClient.getRetrieveRequestFactory().getEntitySetRequest(uri));
    }

    public ClientEntity getEntity(URI uri) {
        return retrieve(odataClient.getRetrieveRequestFactory().getEntityRequest(uri));
    }

    private <T> T retrieve(ODataRetrieveRequest<T> request) {
        request.setFormat(ContentType.JSON_NO_METADATA);
        session.customizeRequest(request);
        try {
            return request.execute().getBody();
        } catch (RuntimeException e) {
            throw ErrorFactory.create(session.errorContext, e, 9502);
        }
    }

    public ClientObjectFactory getObjectFactory() {
        return odataClient.getObjectFactory();
    }

    public CUDRequestFactory getCUDRequestFactory() {
        return odataClient.getCUDRequestFactory();
    }

    public ODataBatchRequest getBatchRequest(Object serviceUrl) {
        return odataClient.getBatchRequestFactory().getBatchRequest(String.valueOf(serviceUrl));
    }

    public ODataBatchResponse executeBatch(BatchManager manager) {
        return run(manager::getResponse);
    }

    public ODataEntityCreateResponse<ClientEntity> execute(ODataEntityCreateRequest<ClientEntity> request, ConnectionContext context) {
        return run(request::execute);
    }

    public ODataEntityUpdateResponse<ClientEntity> execute(ODataEntityUpdateRequest<ClientEntity> request, ConnectionContext context) {
        return run(request::execute);
    }

    public ODataDeleteResponse execute(ODataDeleteRequest request, ConnectionContext context) {
        return run(request::execute);
    }

    /** Client errors (4xx) become DataAccessException -9500; anything else is passed on. */
    private <R> R run(Supplier<R> call) {
        try {
            return call.get();
        } catch (ODataClientErrorException e) {
            throw new DataAccessException(ErrorFactory.formatMessage(9500, e.getStatusLine().getStatusCode()), e, 9500, -9500);
        }
    }

    public org.apache.olingo.odata2.client.api.uri.URIBuilder createUriBuilder(Object serviceUrl) {
        return new org.apache.olingo.odata2.client.api.uri.URIBuilder(String.valueOf(serviceUrl));
    }

    /** Creates the OData 2 entry and returns it as the service stored it. */
    public ODataEntry createEntry(Entity entity, URI uri, String contentType, EdmEntitySet entitySet) {
        byte[] body = send(withBody(new HttpPost(uri), entity, contentType, entitySet, false), 201, 9500);
        try {
            return EntityProvider.readEntry(contentType, entitySet, new ByteArrayInputStream(body), EntityProviderReadProperties.init().build());
        } catch (EntityProviderException e) {
            throw ExceptionFactory.create(session.errorSource, e, 9500, new Object[] {201});
        }
    }

    /** MERGE changes the properties the entity holds and leaves the others as they are. */
    public void updateEntry(Entity entity, URI uri, String contentType, EdmEntitySet entitySet) {
        HttpEntityEnclosingRequestBase merge = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return "MERGE";
            }
        };
        merge.setURI(uri);
        send(withBody(merge, entity, contentType, entitySet, true), 204, 9500);
    }

    public void deleteEntry(URI uri, String contentType) {
        send(new HttpDelete(uri), 204, 9500);
    }

    /**
     * The entity written by EntityProvider, its entry URI under the service root (which ends in
     * '/'); an entry with a generated key is written as content only, a change with the entity's
     * properties only.
     */
    private HttpRequestBase withBody(HttpEntityEnclosingRequestBase request, Entity entity, String contentType, EdmEntitySet entitySet,
                                     boolean entityPropertiesOnly) {
        URI root = entity.getWriteProperties().getServiceRoot();
        EntityProviderWriteProperties properties = EntityProviderWriteProperties
            .serviceRoot(root.getPath().endsWith("/") ? root : URI.create(root + "/"))
            .contentOnly(entity.getWriteProperties().isKeyAutoGenerated())
            .isDataBasedPropertySerialization(entityPropertiesOnly)
            .build();
        try (InputStream in = EntityProvider.writeEntry(contentType, entitySet, entity.getProperties(), properties).getEntityAsStream()) {
            request.setEntity(new ByteArrayEntity(in.readAllBytes()));
        } catch (ODataException | IOException e) {
            throw ExceptionFactory.create(session.errorSource, e, 9500, new Object[] {0});
        }
        request.setHeader(HttpHeaders.CONTENT_TYPE, contentType);
        request.setHeader(HttpHeaders.ACCEPT, contentType);
        return request;
    }

    /** An OData 2 feed page, read as JSON. */
    public ODataFeed readFeed(URI uri, EdmEntitySet entitySet) {
        HttpGet get = new HttpGet(uri);
        get.setHeader(HttpHeaders.ACCEPT, "application/json");
        byte[] body = send(get, 200, 9502);
        try {
            return EntityProvider.readFeed("application/json", entitySet, new ByteArrayInputStream(body), EntityProviderReadProperties.init().build());
        } catch (EntityProviderException e) {
            throw ErrorFactory.create(session.errorContext, e, 9502);
        }
    }

    /** Sends the request and returns the body; another status than expected is error code. */
    private byte[] send(HttpRequestBase request, int expectedStatus, int code) {
        session.authorize(request);
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            if (status != expectedStatus && !(status == 200 && expectedStatus == 204)) {
                throw ExceptionFactory.create(session.errorSource, null, code, new Object[] {status});
            }
            return body;
        } catch (IOException e) {
            throw ExceptionFactory.create(session.errorSource, e, code, new Object[] {0});
        }
    }

    void close() {
        try {
            httpClient.close();
        } catch (IOException ignored) {
            // nothing is left to release
        }
    }
}
