package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowReference;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;

/** The rows of the part's reader (a Cell) of one select, as the engine reads them: values of the columns' engine types. */
class CellCursor implements RowCursor
{
    private final NestedSelect select;
    private final Cell cell;
    private boolean closed;

    CellCursor(NestedSelect select, Cell cell)
    {
        this.select = select;
        this.cell = cell;
    }

    @Override
    public boolean read()
    {
        return !closed && cell.next();
    }

    @Override
    public Object getData(int index)
    {
        return ODataSqlSession.toEngine(cell.getValue(index), select.getColumn(index));
    }

    @Override
    public Object getDataForAggregatedColumn(int index, ColumnTypeInfo requiredInfo)
    {
        return getData(index);
    }

    @Override
    public int getFieldCount()
    {
        return select.getColumnCount();
    }

    @Override
    public int getReaderCount()
    {
        return 0;
    }

    @Override
    public int getReferenceCount()
    {
        return 0;
    }

    @Override
    public RowCursor getReader(int index)
    {
        throw new UnsupportedOperationException("getReader(int)");
    }

    @Override
    public RowReference getReference(int index)
    {
        throw new UnsupportedOperationException("getReference(int)");
    }

    @Override
    public MetaField getMetaField(int index)
    {
        return select.getColumn(index).getColumn();
    }

    @Override
    public MetaObject getMetaObject()
    {
        return select.getTableMetadata().getMetaObject();
    }

    @Override
    public void close()
    {
        if (!closed)
            cell.close();
        closed = true;
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public boolean isRowDeleted()
    {
        return false;
    }

    @Override
    public long getLastModifiedTime()
    {
        return 0;
    }
}
