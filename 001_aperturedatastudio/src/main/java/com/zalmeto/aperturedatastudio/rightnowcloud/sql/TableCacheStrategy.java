/*
 * Fills several cached tables from one joined cursor. The constructor collects the scans under the
 * cursor's query and maps every column of each scan's RowTable to a cursor column offset, by alias
 * and column name. doRefresh truncates every table, executes the cursor and walks the query tree
 * from the root. refreshNode inserts one row per cursor row and descends into child nodes, and
 * refreshLeaf adds nested rows only when their key is not cached. Status becomes 1 only after the
 * whole walk completes.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;
import java.util.HashMap;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.NestedQuery;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryNode;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Cache filled by running a joined query and writing each result row into the
 * cached tables of the scans the query is made of.
 */
class TableCacheStrategy extends CacheStrategy
{
    TableCacheStrategy( CacheDefinition definition, JoinCursor sourceCursor)
    {
        super( definition );
        this.sourceQuery = sourceCursor;
        sourceCursor.query.collectScans( entries );

        for (int index=0; index < entries.size(); index++) {
            CloudTableScan entry = entries.get(index);

            RowTable table = entry.cloudTable;

            int[] indexes = new int[ table.columnCount ];

            for( int f=0; f<indexes.length; ++f ){
                ColumnDef def = table.getColumnDef( f );
                // The array index follows the RowTable column order, so rows built from these
                // offsets fit createRow.
                int offset = sourceCursor.indexOfColumn( null, entry.getAlias(), def.column.name );
                indexes[ f ] = offset;
            }
            columnIndexes.put(entry, indexes);
        }
    }

    @Override
    final void doRefresh( CloudSession connection, int cause, int methodName ) throws SchemaException
    {
        for (int index=0; index < entries.size(); index++) {
            CloudTableScan entry = entries.get(index);
            RowTable table = entry.cloudTable;
            // All tables are emptied before the query runs, so a failure later leaves them partly
            // filled with status unchanged.
            table.truncate( connection );
        }
        sourceQuery.execute(connection, sourceQuery);
        sourceQuery.resetLevels();

        refreshNode(connection, sourceQuery.query);
        sourceQuery.unwind();

        this.state.status = 1;
    }


    private final void refreshNode(CloudSession connection, QueryNode node) throws SchemaException
    {
        CloudTableScan entry = node.getScan();
        RowTable table = entry.cloudTable;
        int[] indexes = columnIndexes.get(entry);
        // Each pass inserts this node's columns from the current cursor row, then lets the
        // children and nested queries read from the same cursor.
        boolean hasData = sourceQuery.next(connection);
        for( ; hasData ; hasData = sourceQuery.next(connection))
        	{
            //Analyze results
            Object[] values = new Object[ indexes.length ];
            for( int i=0; i<indexes.length; ++i ){
                int offset = indexes[ i ];
                values[ i ] = sourceQuery.getValue(offset);
            }

            //Write content to table cache
            table.insert( connection, table.createRow( values ) );

            int childCount = node.getChildCount();
            if( childCount > 0 )
            {

                for( int c=0; c<childCount; ++c )
                {
                    QueryNode child = node.getChild( c );
                    // The child call advances the shared cursor after resetToLevel(c+1);
                    // resetToLevel(0) follows once every child has run.
                    sourceQuery.resetToLevel( c+1 );
                    refreshNode( connection, child );
                }
                sourceQuery.resetToLevel( 0 );
            }

            for( int f=0; f<node.getNestedCount(); ++f )
            {
                NestedQuery flatNode = node.getNested( f );
                refreshLeaf( connection, flatNode );
            }
        }
    }


    private final void refreshLeaf( CloudSession connection, NestedQuery sub ) throws SchemaException
    {
        // Reads the current cursor row without advancing it; values[0] is the key tested against
        // the primary index.
        CloudTableScan entry = sub.getScan();
        RowTable table = entry.cloudTable;
        int[] indexes = columnIndexes.get(entry);

        //Analyze results
        Object[] values = new Object[ indexes.length ];
        for( int i=0; i<indexes.length; ++i ){
            int offset = indexes[ i ];
            values[ i ] = sourceQuery.getValue( offset );
        }

        // Only rows whose key is not cached yet are written, together with their nested rows
        if( !table.getPrimaryIndex().lookup( connection, values[ 0 ], 21 ).hasNext() )
        {
            table.insert( connection, table.createRow( values ) );

            for( int f=0; f<sub.getNestedCount(); ++f )
            {
                NestedQuery flatNode = sub.getNested( f );
                refreshLeaf( connection, flatNode );
            }
        }
    }

    private JoinCursor sourceQuery;
    HashMap<CloudTableScan,int[]> columnIndexes=new HashMap(); //Cursor column offset of each table column of a scan
    /**
     * Scans in the order collectScans gives them; doRefresh truncates the tables in this order.
     */
    ArrayList<CloudTableScan> entries=new ArrayList();
}
