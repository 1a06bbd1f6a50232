package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Preconditions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * <p/>
 * Represents a set of values of a single SQL type.
 */

public class ValueCollection implements ValueReader {
    
    static String footprint = "$Revision$";

    /**
     * The SQL Type of this collection.
     */

    private final SqlTypes type;

    /**
     * The values.
     */

    private final HashSet<Object> values = new HashSet<Object>();

    /**
     * An arbitrary integer tag associated with this collection.
     */

    public final int bindingIndex;

    /**
     * @param index arbitrary tag
     * @param type SQL Type of the values in this collection.
     */

    public ValueCollection(int index, ColumnTypeInfo type) {
        // The type is cast to SqlTypes, so any other ColumnTypeInfo throws ClassCastException at
        // construction.
        bindingIndex = index;
        this.type = (SqlTypes) type;
    }

    /** {@inheritDoc} */
    public Object readObject(AbstractDataAdapter dataAdapter, ColumnTypeInfo des)
            throws SqlException {

        Preconditions.check(false);

        return readValues(dataAdapter, des);
    }

    /** {@inheritDoc} */
    public Object readValue(AbstractDataAdapter dataAdapter) throws SqlException {

        Preconditions.check(false);

        return readArray(dataAdapter);
    }

    public Object[] readValues(AbstractDataAdapter dataAdapter1, ColumnTypeInfo des)
            throws SqlException {
        // Types are compared by reference, so an equal but distinct instance still goes through
        // conversion.
        if (des != type) {
            ArrayList<Object> converted = new ArrayList<Object>();
            // Null values are dropped on this path but kept by readArray. The order follows
            // HashSet iteration, not insertion.
            for (Object value : values) {
                if (value == null) continue;
                try {
                    // The result may be shorter than size() and may mix converted with unconverted
                    // values.
                    value = ((SqlTypes) des).convert(dataAdapter1.getOwnerSession(), value, type);
                    converted.add(value);

                } catch (SqlException ex) {
                    // values failing with code -3401 are kept unconverted
                    if (ex.getCode() == -3401)
                        converted.add(value);
                } catch (Exception ex) {
                    // values that fail to convert are skipped
                }
            }
            return converted.toArray(new Object[converted.size()]);
        }
        return readArray(dataAdapter1);
    }

    /** {@inheritDoc} */
    public Object[] readArray(AbstractDataAdapter dataAdapter) throws SqlException {
        // The snapshot follows HashSet iteration order. Duplicates were already collapsed by
        // addValue, so at most one null appears.
        Object[] result = new Object[values.size()];
        values.toArray(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isIndexFilterable(int index) {
        // Filtering is refused for every index.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public ColumnTypeInfo getValueType() {
        return getSqlType();
    }

    /**
     * @return the type.
     */
    public SqlTypes getSqlType() {
        return type;
    }

    /**
     * Add value.
     *
     * @param v the v
     */
    public void addValue(Object v) {
        // Values equal to an existing one are ignored, so size counts distinct values.
        values.add(v);
    }

    /**
     * Clear map.
     */
    public void clear() {
        values.clear();
    }

    /**
     * @return The # of elements in this collection.
     */
    public int size() {
        return values.size();
    }


}
