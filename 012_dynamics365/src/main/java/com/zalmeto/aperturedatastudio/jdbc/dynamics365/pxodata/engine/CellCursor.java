package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.SelectCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;

/** The rows of the part's reader (a Cell) of one select, as the engine reads them: values of the columns' engine types. */
class CellCursor implements SelectCursor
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
    public NestedSelect getSelect()
    {
        return select;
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
}
