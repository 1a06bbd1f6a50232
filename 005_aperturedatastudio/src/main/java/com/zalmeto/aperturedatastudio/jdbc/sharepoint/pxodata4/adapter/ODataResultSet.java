/*
 * Serves the rows of one query from an OData response entity. That entity holds the rows in a
 * collection property named after the queried table, and may hold a "<name>@odata.nextLink"
 * property. loadEntity resets state, takes an iterator over the collection and, when a next link
 * is present, fetches that page at once and hands it to an ODataLinkedReader. next and getValue
 * use the local iterator first; once it is exhausted or absent, both delegate to the linked
 * reader, and next does so only when a next link was loaded.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter;

import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.ResultReader;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.Query;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ValueConverter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

public class ODataResultSet implements Row, ResultReader {

    private final ODataService service;
    private final ConnectionContext context;

    private final Query query;

    /**
     * Null means there is no local page or it has been used up, and getValue relies on this to
     * choose its source.
     */
    private Iterator<?> iterator;
    private ClientComplexValue currentEntry;
    private boolean isClosed;
    private int fetchCount;
    private URI nextLink;

    private final String collectionName;
    private final String nextLinkName;

    private ODataLinkedReader linkedReader;

    ODataResultSet(Query query, ODataService service) {
        this.service = service;
        this.query = query;
        this.context = service.getConnectionContext();

        // Pre-calculate some useful information...
        this.collectionName = query.getTable().getMetaObject().getName();
        this.nextLinkName = this.collectionName + "@odata.nextLink";
        this.linkedReader = new ODataLinkedReader(query, service, null);
    }

    /**
     * Every field is cleared first, so a null entry leaves no rows and also marks a closed reader
     * as open again. The following page is fetched here during loading, not lazily in next.
     */
    void loadEntity(ClientEntity entry) {
        // Reset some state
        this.currentEntry = null;
        this.iterator = null;
        this.nextLink = null;
        this.isClosed = false;

        if (entry != null) {
            ClientProperty prop = entry.getProperty(collectionName);
            ClientProperty nextLinkProperty = entry.getProperty(this.nextLinkName);
            if (prop != null) {
                ClientCollectionValue items = prop.getCollectionValue();
                if (items != null) {
                    this.iterator = items.iterator();
                }
            }

            if (nextLinkProperty != null) {
                ClientPrimitiveValue primProperty = nextLinkProperty.getPrimitiveValue();
                if (primProperty != null) {
                    try {
                        String nextLinkStr = primProperty.toCastValue(String.class);
                        this.nextLink = new URI(nextLinkStr);

                        // Fetch the next set and pass onto the ODataLinkedReader
                        ClientEntitySet page = service.fetchEntitySet(nextLink);
                        this.linkedReader.load(page);

                    } catch (EdmPrimitiveTypeException | URISyntaxException e) {
                        // A next link that cannot be cast to a string or is not a valid URI is
                        // turned into an error with code 9501 and thrown.
                        throw ErrorFactory.create(context.errorContext, e, 9501);
                    }
                }
            }
        }
    }

    @Override
    public boolean next() {
        // Before loadEntity, or after close, both fields are null and this returns false.
        if(iterator == null) {
           return this.nextLink != null && this.linkedReader.next();
        }

        // Normal case: there is a current page
        if (!iterator.hasNext()) {
            // Dropping the iterator switches getValue to the linked reader for the rest of the
            // result.
            this.currentEntry = null;
            this.iterator = null;
            return this.nextLink != null && this.linkedReader.next();
        }

        this.currentEntry = (ClientComplexValue) iterator.next();
        // Counts only rows served from the local page; rows from the linked reader are not added
        // here.
        fetchCount++;
        return true;
    }

    @Override
    public Object getValue(int index) {
        // When the iterator is still set, next must have returned true first, since currentEntry
        // is read directly.
        if(this.iterator == null) {
            return this.linkedReader.getValue(index);
        }

        //there must be a current page
        PxoProperty pxoProperty = (PxoProperty) query.getColumn(index).getMetaField();

        ClientProperty property = currentEntry.get(pxoProperty.getName()); // returns null if the property doesn't exist
        if (property == null) {
            return null;
        }
        // A property that is not primitive, or holds a null value, also yields null; otherwise the
        // value goes through the column type's ValueConverter.
        ClientPrimitiveValue primValue = property.getPrimitiveValue();
        if (primValue == null) {
            return null;
        }
        Object pxoValue = primValue.toValue();
        if (pxoValue == null) {
            return null;
        }
        // Phoenix pops in to allow the Java value to be customised before being returned to the client
        return ((ValueConverter) pxoProperty.getDataType().getConverter()).convert(pxoValue, pxoProperty, context);
    }

    @Override
    public void close() {
        this.iterator = null;
        this.nextLink = null;
        this.currentEntry = null;
        this.isClosed = true;
        // Adds this reader's row count to the context total and then zeroes it, so a second close
        // adds nothing more.
        this.context.addWebServiceFetchCount(fetchCount);
        this.fetchCount = 0;
        this.linkedReader.close();
    }


    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public boolean wasNull() {
        return false;
    }

    /**
     * Row count, key count and depth are fixed at 0, and sub-rows, sub-cells and typed values are
     * always null. Only the field count and metadata come from the query.
     */
    @Override
    public long getRowCount() {
        return 0;
    }

    @Override
    public int getFieldCount() {
        return query.getColumnCount();
    }

    @Override
    public int getKeyCount() {
        return 0;
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public Row getSubRow(int i) {
        return null;
    }

    @Override
    public Cell getSubCell(int i) {
        return null;
    }

    @Override
    public MetaField getMetaField(int i) {
        return query.getColumn(i).getMetaField();
    }

    @Override
    public MetaObject getMetaObject() {
        return query.getResultMeta().getMetaObject();
    }

    @Override
    public Object getTypedValue(int i, DataType dataType) {
        return null;
    }
}
