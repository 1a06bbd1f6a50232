package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldPath;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataEntity;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one table a session has read, kept so that a change can send whole rows: an
 * update's body starts from the row read with the same key and takes the changed values over it.
 */
public class DataPage
{
    private MetadataEntity table;
    private final List<DataRow> rows = new ArrayList<>();
    private ChangePlan plan;

    public MetadataEntity getTable()
    {
        return table;
    }

    public void setTable(MetadataEntity table)
    {
        this.table = table;
    }

    /** Starts a page for the rows the query reads. */
    public void initialize(QueryStatement query)
    {
        table = new MetadataEntity(query.getTable());
        rows.clear();
    }

    /** Keeps a row the query read. */
    public void addRow(Request session, QueryStatement query, DataRow row)
    {
        rows.add(row);
    }

    /** The plan of the change: per row its operation, key values and body. */
    public ChangePlan createPlan(Request session, ChangeSet changes)
    {
        int n = changes.values.length;
        int[] operations = new int[n];
        Object[][] keyValues = new Object[n][];
        DataBody[] bodies = new DataBody[n];
        ColumnMetadata[] keys = keyColumns(changes.columns);
        for (int i = 0; i < n; i++)
        {
            Object[] row = changes.values[i];
            operations[i] = changes.operation;
            keyValues[i] = new Object[keys.length];
            for (int k = 0; k < keys.length; k++)
                keyValues[i][k] = keys[k] == null ? null : row[indexOf(changes.columns, keys[k])];
            if (changes.operation != 2)
            {
                DataBody body = new DataBody();
                DataRow read = changes.operation == 3 ? findRow(keys, keyValues[i]) : null;
                if (read != null)
                    for (DataElement e : read.getElements())
                        body.addElement(e);
                for (int c = 0; c < changes.columns.length; c++)
                    if (!changes.columns[c].isGenerated())
                        put(body, changes.columns[c], row[c]);
                bodies[i] = body;
            }
        }
        return plan = new ChangePlan(operations, keyValues, bodies);
    }

    /** A row of the change planned last was not there (its request answered ZERO_ROWS). */
    public void zeroRows()
    {
        if (plan != null)
            plan.affectedRows--;
    }

    /** The non-generated key columns among columns, by key index. */
    private static ColumnMetadata[] keyColumns(ColumnMetadata[] columns)
    {
        int count = 0;
        for (ColumnMetadata c : columns)
            if (c.getKeyIndex() >= 0 && !c.isGenerated())
                count = Math.max(count, c.getKeyIndex() + 1);
        ColumnMetadata[] keys = new ColumnMetadata[count];
        for (ColumnMetadata c : columns)
            if (c.getKeyIndex() >= 0 && !c.isGenerated())
                keys[c.getKeyIndex()] = c;
        return keys;
    }

    private static int indexOf(ColumnMetadata[] columns, ColumnMetadata column)
    {
        for (int i = 0; i < columns.length; i++)
            if (columns[i] == column)
                return i;
        return -1;
    }

    /** The row read whose key values are these (compared as text), or null. */
    private DataRow findRow(ColumnMetadata[] keys, Object[] values)
    {
        for (DataRow r : rows)
        {
            boolean match = keys.length > 0;
            for (int k = 0; match && k < keys.length; k++)
            {
                DataElement e = keys[k] == null ? null : r.getElement(keys[k].getName());
                match = e != null && values[k] != null && e.toString().equals(values[k].toString());
            }
            if (match)
                return r;
        }
        return null;
    }

    /** Puts the value at the column's path in the body, creating the objects on the way. */
    private static void put(DataBody body, ColumnMetadata column, Object value)
    {
        Column col = column.getColumn();
        FieldPath path = col != null ? col.getFieldPath() : new FieldPath(column.getName());
        DataObject parent = body;
        for (int s = 0; s < path.size() - 1; s++)
        {
            DataElement child = parent.getElement(path.get(s));
            DataObject copy = new DataObject(path.get(s));
            if (child instanceof DataObject)
                for (DataElement e : ((DataObject) child).getElements())
                    copy.addElement(e);
            parent.addElement(copy);
            parent = copy;
        }
        parent.addElement(new SimpleElement(path.getLeafName(), column.getDataType(), value));
    }
}
