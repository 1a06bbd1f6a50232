/*
 * Holds the columns of a table being defined in an IndexedMap that is addressed both by position
 * and by name, plus a ColumnRef set through setHsqlName. Exact-name lookups fail with error 421.
 * findColumn can additionally fall back to a case-insensitive linear scan. Native parsing is not
 * supported unless a subclass overrides parseNative.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaColumnSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser.ParseMarker;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IndexedMap;

public abstract class TableDefinition extends MetaColumnSet {

    static String footprint = "$Revision$";

    public static final int TYPE_CACHED = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_MEMORY = 3;

    private ColumnRef hsqlName;
    private final IndexedMap columns = new IndexedMap();

    public void setHsqlName( ColumnRef ref ) {
        this.hsqlName = ref;
    }

    public ColumnRef getHsqlName() {
        return hsqlName;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ColumnDefinition getColumn( int index ) {
        return (ColumnDefinition)columns.get( index );
    }

    public ColumnDefinition getColumn( String columnName ) {
        return (ColumnDefinition)columns.get( columnName );
    }

    /**
     * The map key is the column's own name, so name lookups use exactly that spelling.
     */
    public void add( ColumnDefinition column ) {
        columns.add( column.getName(), column );
    }

    @Override
    public int getColumnNumber( String columnName ) throws SqlException{
        int col = columns.getIndex( columnName );
        if( col == -1 ) {
            throw ExceptionFactory.error( 421, columnName );
        }
        return col;
    }

    /**
     * An exact match is tried first. If it fails and ignoreCase is set, the columns are scanned in
     * index order and the first case-insensitive match is returned: "ID" finds a column named
     * "id". If no column matches, the result is null.
     */
    public ColumnDefinition findColumn( String columnName, boolean ignoreCase ) {
        int col = columns.getIndex( columnName );
        if( col == -1 && ignoreCase ) {
            ColumnDefinition column;
            for( int i = 0; i < columns.size(); i++ ) {
                column = (ColumnDefinition)columns.get( i );
                if( columnName.equalsIgnoreCase( column.getName() )) {
                    return column;
                }
            }
            return null;
        }
        return (ColumnDefinition)columns.get( col );
    }

    /**
     * Always throws error 9073 here; subclasses that can parse a native definition must override
     * it.
     */
    public void parseNative( RestSession session, ParseMarker mark ) throws SqlException {
        throw ExceptionFactory.error( 9073 );
    }
}
