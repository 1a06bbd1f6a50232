package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.EntitySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.TraceLogger;

/**
 * Base of the writers that apply the connection's current change to its table. The index arrays
 * give the row column of each key column; a key that is not among the columns has -1.
 */
public abstract class AbstractChangeRequest {
    protected final ConnectionContext connectionContext;
    protected final ConnectionContext session;
    protected final EntitySet changeRequest;
    protected final ODataMetaObject metaObject;
    protected final ODataMetaObject table;
    protected final ODataRequest client;
    protected final TraceLogger traceLogger;
    protected final TraceLogger logger;
    protected final int[] fieldIndexes;
    protected final int[] keyColumnIndexes;

    protected AbstractChangeRequest(ConnectionContext connectionContext, TraceLogger traceLogger) {
        this.connectionContext = connectionContext;
        this.session = connectionContext;
        this.changeRequest = connectionContext.getChangeSet();
        this.metaObject = (ODataMetaObject) changeRequest.table;
        this.table = metaObject;
        this.client = connectionContext.getRequest();
        this.traceLogger = traceLogger;
        this.logger = traceLogger;
        this.fieldIndexes = new int[changeRequest.primaryKeyColumns.length];
        for (int k = 0; k < fieldIndexes.length; k++) {
            fieldIndexes[k] = -1;
            for (int c = 0; c < changeRequest.columns.length; c++) {
                if (changeRequest.columns[c].getProperty() == changeRequest.primaryKeyColumns[k].getProperty()) {
                    fieldIndexes[k] = c;
                }
            }
        }
        this.keyColumnIndexes = fieldIndexes;
    }

    /** Applies the change and returns the number of rows the service accepted. */
    public abstract int changeRows();
}
