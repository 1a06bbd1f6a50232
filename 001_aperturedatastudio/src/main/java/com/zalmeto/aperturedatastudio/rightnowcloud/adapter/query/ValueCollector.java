/*
 * A ValueSource backed by a HashSet: add gathers values, duplicates collapse, and each read
 * returns them as a new array in the set's unspecified iteration order. index gives the column
 * position the values belong to, which QueryTable.applyFilter uses, and width is what getCount
 * reports and what decides when values get converted.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

import java.util.HashSet;

public class ValueCollector implements ValueSource {
    static String revision = "$Revision$";
    public final int index;
    /**
     * A HashSet holds at most one null and keeps no insertion order.
     */
    private HashSet<Object> values = new HashSet<Object>();
    private final int width;

    public ValueCollector(int index, int width) {
        this.index = index;
        this.width = width;
    }

    @Override
    public Object getValueAt(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter adapter, int element) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        // Switches ErrorFactory to non-strict mode and does not restore it, then returns the whole
        // array from getValuesAt as one Object rather than a single element.
        com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory.setStrict(false);

        return getValuesAt(adapter, element);
    }

    @Override
    public Object getValue(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter adapter) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        // Same as getValueAt: non-strict mode is left on and the raw array is returned as one
        // Object.
        com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory.setStrict(false);

        return getValues(adapter);
    }

    @Override
    public Object[] getValuesAt(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter adapter, int element) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        Object[] values = new Object[this.values.size()];
        this.values.toArray(values);
        // When element equals width, values are returned as stored; otherwise each non-null value
        // goes through ColumnDef.convert(value, element) and nulls stay null. The array is new on
        // each call, so converting never changes the set.
        if (element != width)
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                if (value == null) {
                    continue;
                }
                values[i] = com.zalmeto.aperturedatastudio.rightnowcloud.sql.ColumnDef.convert(value, element);
            }
        return values;
    }

    @Override
    public Object[] getValues(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter adapter) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        Object[] values = new Object[this.values.size()];
        this.values.toArray(values);
        return values;
    }

    @Override
    public int getCount() {
        return width;
    }

    public void add(Object value) {
        values.add(value);
    }

    public void clear() {
        values.clear();
    }

    public int size() {
        return values.size();
    }

    @Override
    public boolean isNull(int element) {
        return false;
    }
}
