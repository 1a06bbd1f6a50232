/*
 * Builds, at construction, a table mapping each selected column of a read to its position in the
 * read spec's full column list, then asks the session to apply its custom sorting to the spec.
 * Subclasses share the session, schema, request and log builder captured here and report their own
 * field count.
 */
package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.Assert;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ReadSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaColumn;

/** Maps the selected columns of a read onto the positions of the columns as read. */
public abstract class ColumnMapper {
    protected final ODataSession session;
    protected final ReadSpec ioSpec;
    protected final ODataSchema schema;
    protected final ODataRequest request;
    protected final LogBuilder logBuilder;

    /**
     * Entry i holds the index within ioSpec.columns of ioSpec.selectedColumns[i], with one entry
     * per selected column.
     */
    protected int[] columnIndexes;

    protected ColumnMapper(ODataSession session, ReadSpec ioSpec) {
        this.session = session;
        this.ioSpec = ioSpec;
        schema = (ODataSchema) ioSpec.tableMeta.getOwner();
        request = session.getRequest();
        logBuilder = session.getLogBuilder();
        columnIndexes = new int[ioSpec.selectedColumns.length];

        // Columns may be out of normal order.
        for (int i = 0 ; i < columnIndexes.length; i++) {
            MetaColumn metaObject = ioSpec.selectedColumns[i];
            columnIndexes[i] = -1;
            for (int k = 0; k < ioSpec.columns.length; k++) {
                // Matches by reference identity, not equals. For example, selected {C, A} against
                // columns {A, B, C} gives {2, 0}.
                if (ioSpec.columns[k] == metaObject) {
                    columnIndexes[i] = k;
                    break;
                }
            }
            // A selected column that is not the same object as any entry in columns leaves -1 and
            // fails here.
            Assert.isTrue(columnIndexes[i] != -1);
        }
        session.doCustomSorting(ioSpec);
    }

    public abstract int getFieldCount();
}
