package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.ChangeSet;

/**
 * Applies a change set to an OData table through the session's request. The key columns are
 * found among the changed columns by name (keyColumnIndexes; -1 when a key is not given).
 */
public abstract class ChangeRowsAdapter
{
    protected final ODataSession session;
    protected final ODataSession oDataSession;
    protected final ChangeSet changeSet;
    protected final AbstractODataClient client;
    protected final ODataMetadataSet table;
    protected final LogBuilder logger;
    protected final LogBuilder baseSession;
    protected final int[] keyColumnIndexes;
    protected final int[] keyIndexes;

    protected ChangeRowsAdapter(ODataSession session, ChangeSet changeSet)
    {
        this.session = session;
        this.oDataSession = session;
        this.changeSet = changeSet;
        this.client = session.getRequest();
        this.table = (ODataMetadataSet) changeSet.table.getMetadata();
        this.logger = session.logBuilder;
        this.baseSession = session.logBuilder;
        keyColumnIndexes = new int[changeSet.keyColumns.length];
        for (int k = 0; k < keyColumnIndexes.length; k++)
        {
            keyColumnIndexes[k] = -1;
            for (int c = 0; c < changeSet.columns.length; c++)
            {
                if (changeSet.columns[c].getName().equals(changeSet.keyColumns[k].getName()))
                    keyColumnIndexes[k] = c;
            }
        }
        keyIndexes = keyColumnIndexes;
    }

    /** Applies the changes; the number of rows changed. */
    public abstract int execute();
}
