package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.Query;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ValueConverter;

import java.net.URI;
import java.util.Iterator;

/**
 * Serves the rows of entity set pages: the page loaded, then each page its next link leads to.
 */
public class ODataLinkedReader {
    private final Query query;
    private final ODataService service;
    private URI nextLink;
    private Iterator<ClientEntity> iterator;
    private ClientEntity current;

    /** A reader that starts at the page of nextLink, or at the first page loaded when null. */
    ODataLinkedReader(Query query, ODataService service, URI nextLink) {
        this.query = query;
        this.service = service;
        this.nextLink = nextLink;
    }

    void load(ClientEntitySet page) {
        this.iterator = page.getEntities().iterator();
        this.nextLink = page.getNext();
        this.current = null;
    }

    boolean next() {
        while (iterator == null || !iterator.hasNext()) {
            if (nextLink == null) {
                current = null;
                return false;
            }
            load(service.fetchEntitySet(nextLink));
        }
        current = iterator.next();
        return true;
    }

    /** The value of the query's column in the current entity; missing values read as null. */
    Object getValue(int index) {
        PxoProperty property = (PxoProperty) query.getColumn(index).getMetaField();
        ClientProperty clientProperty = current.getProperty(property.getName());
        if (clientProperty == null || clientProperty.getPrimitiveValue() == null) {
            return null;
        }
        ClientPrimitiveValue value = clientProperty.getPrimitiveValue();
        Object nativeValue = value.toValue();
        return nativeValue == null ? null
            : ((ValueConverter) property.getDataType().getConverter()).convert(nativeValue, property, service.getConnectionContext());
    }

    void close() {
        iterator = null;
        current = null;
        nextLink = null;
    }
}
