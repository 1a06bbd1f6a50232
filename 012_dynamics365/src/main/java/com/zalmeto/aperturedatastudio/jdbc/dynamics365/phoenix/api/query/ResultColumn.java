package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;

/**
 * A column of a result that is itself a set of values: an expanded navigation (related entities)
 * or a complex value, with the columns read from it.
 */
public class ResultColumn extends SelectQuery
{
    public ResultColumn(SqlTable table, List<Field> columns, Join join)
    {
        super(table, columns);
        this.join = join;
    }

    public Join getNavigation()
    {
        return join;
    }
}
