/*
 * Reads values through an adapter: single values or arrays, for the current position or at an
 * index, plus a null check by index and a count that need no adapter.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

public interface ValueSource {

    static String revision = "$Revision$";

    public Object getValue(AbstractCloudAdapter adapter) throws SchemaException;
    public Object getValueAt(AbstractCloudAdapter adapter, int index) throws SchemaException;
    public Object[] getValues(AbstractCloudAdapter adapter) throws SchemaException;
    public Object[] getValuesAt(AbstractCloudAdapter adapter, int index) throws SchemaException;
    public boolean isNull(int index);
    public int getCount();
}
