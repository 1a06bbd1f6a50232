package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.SelectCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ValueConverter;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;

import java.math.BigDecimal;
import java.net.URI;
import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The rows of an entity set (or singleton) that one select of the SQL engine reads: the request
 * takes the pushed-down $filter, the selected properties and the pushed skip and limit; the
 * pages the service's next links lead to follow. Values come as the engine's values of the
 * columns' types.
 */
class ODataRowCursor implements SelectCursor {
    /** What the engine pushed down to a select: its $filter, skip and limit. */
    static final class Plan {
        String filter;
        int skip;
        int top = Integer.MAX_VALUE;
        String uri;

        @Override
        public String toString() {
            return uri != null ? uri : "$filter=" + filter + " $skip=" + skip + " $top=" + top;
        }
    }

    static Plan plan(NestedSelect select) {
        if (!(select.getUserData() instanceof Plan)) {
            select.setUserData(new Plan());
        }
        return (Plan) select.getUserData();
    }

    private final ODataSqlSession session;
    private final ConnectionContext context;
    private final NestedSelect select;
    private final ODataMetaObject table;
    private final PxoProperty[] properties;
    private URI next;
    private Iterator<?> page = Collections.emptyIterator();
    private Object current;
    private boolean closed;

    ODataRowCursor(ODataSqlSession session, NestedSelect select) {
        this.session = session;
        this.context = session.getContext();
        this.select = select;
        this.table = session.getObject(select.getTableMetadata().getMetaObject());
        this.properties = new PxoProperty[select.getColumnCount()];
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < properties.length; i++) {
            properties[i] = (PxoProperty) table.getField(select.getColumn(i).getColumn().getName());
            names.append(names.length() == 0 ? "" : ",").append(properties[i].getName());
        }
        Plan plan = plan(select);
        if (table.isOData2()) {
            StringBuilder uri = new StringBuilder(table.getServiceUrl().replaceAll("/+$", "")).append('/').append(table.getName())
                .append("?$select=").append(names);
            if (plan.skip > 0) {
                uri.append("&$skip=").append(plan.skip);
            }
            if (plan.top < Integer.MAX_VALUE) {
                uri.append("&$top=").append(plan.top);
            }
            next = URI.create(uri.toString());
        } else {
            URIBuilder uri = context.getOData4URIBuilderForTable(table, plan.filter != null);
            if (names.length() > 0) {
                uri.select(names.toString());
            }
            if (plan.filter != null) {
                uri.filter(plan.filter);
            }
            if (plan.skip > 0) {
                uri.skip(plan.skip);
            }
            if (plan.top < Integer.MAX_VALUE && !table.isSingleton()) {
                uri.top(plan.top);
            }
            next = uri.build();
            if (table.isSingleton()) {
                page = List.of(context.getRequest().getEntity(next)).iterator();
                next = null;
            }
        }
        plan.uri = String.valueOf(next);
    }

    @Override
    public NestedSelect getSelect() {
        return select;
    }

    @Override
    public boolean read() {
        while (!closed && !page.hasNext() && next != null) {
            if (table.isOData2()) {
                ODataFeed feed = context.getRequest().readFeed(next, table.getOData2EdmEntitySet(context));
                page = feed.getEntries().iterator();
                String link = feed.getFeedMetadata().getNextLink();
                next = link == null ? null : URI.create(link);
            } else {
                ClientEntitySet entities = context.getRequest().getEntitySet(next);
                page = entities.getEntities().iterator();
                next = entities.getNext();
            }
        }
        current = !closed && page.hasNext() ? page.next() : null;
        if (current != null) {
            context.addWebServiceFetchCount(1);
        }
        return current != null;
    }

    @Override
    public Object getData(int index) {
        PxoProperty property = properties[index];
        Object value;
        if (current instanceof ODataEntry) {
            value = property.convertValue(((ODataEntry) current).getProperties().get(property.getName()), context);
        } else {
            ClientProperty clientProperty = ((ClientEntity) current).getProperty(property.getName());
            value = clientProperty == null || clientProperty.getPrimitiveValue() == null ? null
                : ((ValueConverter) property.getDataType().getConverter()).convert(clientProperty.getPrimitiveValue().toValue(), property, context);
        }
        return toEngine(value, select.getColumn(index));
    }

    /** A JDBC value as the engine's value of the column's type. */
    static Object toEngine(Object value, ColumnMetadata2 column) {
        if (value instanceof java.util.Date) {
            long millis = ((java.util.Date) value).getTime();
            int nanos = value instanceof java.sql.Timestamp ? ((java.sql.Timestamp) value).getNanos() : (int) Math.floorMod(millis, 1000L) * 1000000;
            return new TimestampValue(Math.floorDiv(millis, 1000L), nanos, 0);
        }
        if (value instanceof Number) {
            switch (column.getSqlType()) {
                case Types.BIGINT:
                    return ((Number) value).longValue();
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return ((Number) value).intValue();
                case Types.DOUBLE:
                case Types.REAL:
                case Types.FLOAT:
                    return ((Number) value).doubleValue();
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
                default:
                    return value;
            }
        }
        return value;
    }

    /** An engine value as the JDBC value the part's converters take. */
    static Object toJava(Object value) {
        if (value instanceof TimestampValue) {
            java.sql.Timestamp timestamp = new java.sql.Timestamp(((TimestampValue) value).getSeconds() * 1000L);
            timestamp.setNanos(((TimestampValue) value).getNanos());
            return timestamp;
        }
        return value;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
