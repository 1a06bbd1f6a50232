package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Base of the adapter's descriptions of a table: a label, column lookup by
 * name, the name of the remote target and the native metadata behind it.
 */
public abstract class TableMetadataBase {
    static String revision = "$Revision$";

    protected String label;

    public String getLabel() {
        return label;
    }

    /**
     * @return The index of the named column.
     * @throws SchemaException when there is no such column.
     */
    public abstract int getColumnIndex(String name) throws SchemaException;

    /** The name of the remote object, or null when there is none. */
    public abstract String getTargetName();

    /** The native metadata the table is described by. */
    public abstract NativeMetadata getAdapter();
}
