/*
 * Exposes the rows of a result that arrives as one entity: a collection-valued property, named
 * after the query's FROM table, holds the records as complex values. loadEntity resets the cursor
 * and binds it to that collection. If the entity also carries a next-page link, the following page
 * is fetched at once and bound to an ODataEntityReader. next and getObject read from the local
 * collection while it exists, then fall over to that reader once the collection runs out or was
 * absent. close reports the number of locally read rows to the session and closes the reader.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractValueAccessor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

public class EntityResultCursor implements Cell, Row {

    private final PxOData4Session odataClient;
    private final SelectQuery query;
    private final ODataSession context;
    /**
     * Null when no collection was loaded or once it is exhausted; this null is what switches next
     * and getObject over to nextPageReader.
     */
    private Iterator<?> iterator;
    private ClientComplexValue currentRow;
    private boolean isClosed;
    /**
     * Counts rows taken from the local collection only; rows returned by the next-page reader are
     * not counted here. It is added to the session and zeroed in close.
     */
    private int fetchCount;
    /**
     * Set only when the loaded entity carried a next-page link; next consults the reader only
     * while this is non-null.
     */
    private URI nextLink;
    private ODataEntityReader nextPageReader;
    private final String collectionName;
    private final String nextLinkName;

    EntityResultCursor(SelectQuery query, PxOData4Session odataClient) {
        this.odataClient = odataClient;
        this.query = query;
        this.context = odataClient.getContext();

        collectionName = query.getFromItem().getTable().getName();
        nextLinkName = collectionName + "@odata.nextLink";
        // The reader is created once per cursor and is bound to the fetched page in loadEntity.
        nextPageReader = new ODataEntityReader(query, odataClient, null);
    }

    void loadEntity(ClientEntity entity)
    {
        // Clears state from any earlier load, so a null entity or an entity without the collection
        // leaves an open cursor with no rows.
        currentRow = null;
        iterator = null;
        nextLink = null;
        isClosed = false;

        if (entity != null) {
            ClientProperty itemsProperty = entity.getProperty(collectionName);
            ClientProperty nextLinkProperty = entity.getProperty(nextLinkName);
            if (itemsProperty != null) {
                ClientCollectionValue itemsCollectionValue = itemsProperty.getCollectionValue();
                if (itemsCollectionValue != null) {
                    // A property that exists but holds no collection value leaves iterator null,
                    // which reads as no local rows.
                    iterator = itemsCollectionValue.iterator();
                }
            }
            if (nextLinkProperty != null) {
                ClientPrimitiveValue nextLinkValue = nextLinkProperty.getPrimitiveValue();
                if (nextLinkValue != null) {
                    try {
                        // The next page is requested here, during load, not lazily in next. A link
                        // value that cannot be cast or parsed as a URI is rethrown through the
                        // session's error handler.
                        String nextLinkString = nextLinkValue.toCastValue(String.class);
                        nextLink = new URI(nextLinkString);
                        ClientEntitySet nextPage = odataClient.fetchEntitySet(nextLink);
                        nextPageReader.bindEntitySet(nextPage);
                    } catch (EdmPrimitiveTypeException | URISyntaxException e) {
                        throw ErrorFactory.create(context.errorHandler, e, 9501);
                    }
                }
            }
        }
    }

    @Override
    public boolean next() {
        // With no local collection, rows come from the next-page reader, and only if a link was
        // found.
        if (iterator == null) {
            return nextLink != null && nextPageReader.next();
        }

        if (iterator.hasNext()) {
            // Each element must be a complex value; any other element type fails this cast.
            currentRow = (ClientComplexValue) iterator.next();
            fetchCount++;
            return true;
        }

        // The local collection is exhausted, so it is dropped and later next and getObject calls
        // go straight to the reader.
        currentRow = null;
        iterator = null;
        return nextLink != null && nextPageReader.next();
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public long getLong() {
        return 0;
    }

    @Override
    public Object getObject(int nAttr) {
        // Same switch as in next: with no local iterator, the value is read from the current row
        // of the next-page reader.
        if (iterator == null) {
            return nextPageReader.getObject(nAttr);
        }

        // The column metadata must be a PxoDataProperty; its name selects the property inside the
        // current complex value.
        PxoDataProperty pxoDataProperty = (PxoDataProperty) query.getColumn(nAttr).getMetadata();

        ClientProperty property = currentRow.get(pxoDataProperty.getName());
        // A missing property, a non-primitive property and a null primitive value all read as
        // null.
        if (property == null) {
            return null;
        }

        ClientPrimitiveValue primitiveValue = property.getPrimitiveValue();
        if (primitiveValue == null) {
            return null;
        }

        Object value = primitiveValue.toValue();
        if (value == null) {
            return null;
        }

        // The column's value accessor converts the raw OData value, given the property and the
        // session.
        return ((AbstractValueAccessor) pxoDataProperty.getTypeInfo().getValueAccessor())
                .convert(value, (Object) pxoDataProperty, (Object) context);
    }

    @Override
    public int getFieldCount() {
        return query.getColumnCount();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public Cell getNestedRecord(int number) {
        return null;
    }

    @Override
    public Column getNestedColumn(int i) {
        return null;
    }

    @Override
    public void close() {
        // After close, iterator and nextLink are null, so next returns false.
        iterator = null;
        nextLink = null;
        currentRow = null;
        isClosed = true;
        // The count is added and then zeroed, so a second close adds nothing more.
        context.addWebServiceFetchCount(fetchCount);
        fetchCount = 0;
        nextPageReader.close();
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public Object getAttribute(int nAttr, ValueType type) {
        return null;
    }

    @Override
    public ColumnMetadata getColumnMetadata(int nAttr) {
        // Metadata comes from the query rather than from the data, so it is available before next
        // is called.
        return query.getColumn(nAttr).getMetadata();
    }

    @Override
    public Metadata getTableMetadata() {
        return query.getRowSource().getTableMetadata();
    }
}
