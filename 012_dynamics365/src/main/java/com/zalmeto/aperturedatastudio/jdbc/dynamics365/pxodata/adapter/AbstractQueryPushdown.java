/*
 * Base for turning a parsed SELECT into OData requests, with subclasses supplying the reader, the
 * native command text, row counts and the WHERE pushdown check. The constructor copies the
 * session's request client, log builder and two paging options into final fields, so they are
 * fixed for the object's life. The two concrete helpers decide whether result limits need local
 * TOP/SKIP emulation and whether each ORDER BY column can be sent to the service.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ResultLimits;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.parser.SortColumn;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.OrderByItem;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.OrderByElement;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;

public abstract class AbstractQueryPushdown implements ODataConnectionProps
{

    public abstract Cell createReader(final SelectQuery select);

    public abstract String getNativeCommandText(final SelectQuery select);

    public abstract long countRows(final TableMetadata table);

    public abstract boolean canPushFullWhereFilter(final SelectQuery select, final QueryExpression filter);

    protected final ODataSession context;
    protected final AbstractODataClient request;
    protected final LogBuilder serverContext;
    protected final int fetchSize;
    protected final boolean pageMode;

    /**
     * Reads everything from the session once; later option changes on the session are not seen by
     * this object.
     */
    protected AbstractQueryPushdown(final ODataSession context)
    {
        this.context = context;
        this.request = context.getRequest();
        this.serverContext = context.logBuilder;

        PropertyBag options = context.getOptions();
        this.fetchSize = options.getInteger("WSFetchSize");
        // Only a PageMode value of exactly 1 turns page mode on; any other number leaves it false.
        this.pageMode = options.getInteger("PageMode").intValue() == 1;
    }

    public ODataSession getContext()
    {
        return context;
    }

    /**
     * Returns true only when the query carries limits and the session says TOP/SKIP cannot be sent
     * for this query; a query with no limits never needs emulation.
     */
    protected boolean requiresTopSkipEmulation(final SelectQuery select)
    {
        ResultLimits limits = null;
        // A null result from getLimits fails the instanceof test, so limits stays null and the
        // method returns false.
        if (select.getLimits() instanceof ResultLimits)
        {
            limits = select.getLimits();
        }
        if (limits != null)
        {
            return !context.supportsTopSkipOperation(select);
        }
        else
        {
            return false;
        }
    }

    /**
     * Copies the requested sort columns into the query as OrderByItem entries, in order; on the
     * first column that cannot be pushed it clears the whole ORDER BY and returns false, so
     * pushdown is all or nothing.
     */
    public boolean canPushOrderBy(final SelectQuery select, final SortColumn[] orderBy)
    {
        for (int i = 0, n = orderBy.length; i < n; ++i)
        {
            SortColumn column = orderBy[i];
            // Only the first child of each ORDER BY element is read; it must be a column reference
            // to be pushed.
            SortColumn sortName = ((OrderByElement)column).getChildren()[0];
            if (sortName.getType() != 2)
            {
                // Clearing here also drops items already added for earlier columns in this loop.
                select.clearOrderBy();
                return false;
            }
            else
            {
                int index = sortName.getColumnIndex();
                final ColumnMetadata metadata = select.getColumnList().getColumn(index);
                final PxoDataProperty property = (PxoDataProperty)metadata.getProperty();
                // String-typed columns (type code 1) are refused whenever StringCollationMode is
                // anything other than 0.
                if (property.getDataType().getTypeCode() == 1
                        && this.context.getConfigOptions().getInteger("StringCollationMode").intValue() != 0)
                {
                    select.clearOrderBy();
                    return false;
                }
                else
                {
                    // Keeps the element's direction and null ordering alongside the column's
                    // metadata.
                    final OrderByItem sv = new OrderByItem(metadata, ((OrderByElement)column).getDirection(), ((OrderByElement)column).getNullOrdering());
                    select.addOrderBy(sv);
                }
            }
        }
        return true;
    }
}
