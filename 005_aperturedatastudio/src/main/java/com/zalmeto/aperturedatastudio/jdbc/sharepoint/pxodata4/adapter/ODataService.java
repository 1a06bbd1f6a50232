package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter;

import org.apache.olingo.client.api.domain.ClientEntitySet;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.Query;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;

import java.net.URI;

/** Reads from an OData 4 service through the session's request. */
public class ODataService {
    private final ConnectionContext connectionContext;

    public ODataService(ConnectionContext connectionContext) {
        this.connectionContext = connectionContext;
    }

    public ConnectionContext getConnectionContext() {
        return connectionContext;
    }

    public ClientEntitySet fetchEntitySet(URI uri) {
        return connectionContext.getRequest().getEntitySet(uri);
    }

    /**
     * The rows of the query's table, read from the collection of that name in the entity at the
     * URI (and from the pages its next link leads to).
     */
    public ODataResultSet readCollection(Query query, URI entityUri) {
        ODataResultSet resultSet = new ODataResultSet(query, this);
        resultSet.loadEntity(connectionContext.getRequest().getEntity(entityUri));
        return resultSet;
    }
}
