package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.SelectCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ReadSpec;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;

import java.sql.Types;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of an OData 2 entity set that one select of the SQL engine reads: the request selects
 * the properties of the selected columns (a complex property whole) and the pages its feed's next
 * links lead to follow. Each entry holds the spec's columns; the selected ones are taken from it
 * through the column mapping, as the engine's values of their types.
 */
public class ODataFeedReader extends ColumnMapper implements SelectCursor {
    private final List<List<String>> paths;
    private final NestedSelect select;
    private String next;
    private Iterator<ODataEntry> page = Collections.emptyIterator();
    private ODataEntry current;
    private boolean closed;

    /** @param paths the property path of each of the spec's columns, e.g. [Address, Street] */
    public ODataFeedReader(ODataSession session, ReadSpec ioSpec, List<List<String>> paths, NestedSelect select) {
        super(session, ioSpec);
        this.paths = paths;
        this.select = select;
        Set<String> names = new LinkedHashSet<>();
        for (int column : columnIndexes) {
            names.add(paths.get(column).get(0));
        }
        next = schema.owner.getServiceUrl().replaceAll("/+$", "") + "/" + schema.getName()
            + (names.isEmpty() ? "" : "?$select=" + String.join(",", names));
    }

    @Override
    public NestedSelect getSelect() {
        return select;
    }

    @Override
    public boolean read() {
        while (!closed && !page.hasNext() && next != null) {
            ODataFeed feed = request.readFeed(session, next, schema.edmEntitySet2);
            page = feed.getEntries().iterator();
            next = feed.getFeedMetadata().getNextLink();
        }
        current = !closed && page.hasNext() ? page.next() : null;
        return current != null;
    }

    @Override
    public Object getData(int index) {
        int column = columnIndexes[index];
        Object value = current.getProperties();
        for (String name : paths.get(column)) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        }
        return value == null ? null : toEngine(value, (ODataProperty) ioSpec.columns[column]);
    }

    /** A value as Olingo reads it, as the engine's value of the property's SQL type. */
    private Object toEngine(Object value, ODataProperty property) {
        switch (property.getInternalType().getSqlType()) {
            case Types.TIME:
                return TimeTypeConverter.INSTANCE.fromJavaValue(value, property, session);
            case Types.TIMESTAMP:
                long millis = ((Calendar) value).getTimeInMillis();
                return new TimestampValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000, 0);
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return ((Number) value).intValue();
            case Types.BIGINT:
                return ((Number) value).longValue();
            case Types.REAL:
            case Types.DOUBLE:
                return ((Number) value).doubleValue();
            case Types.VARCHAR:
                return value.toString();
            default:
                return value;
        }
    }

    @Override
    public int getFieldCount() {
        return columnIndexes.length;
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
