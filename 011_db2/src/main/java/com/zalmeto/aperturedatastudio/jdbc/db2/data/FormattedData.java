/*
 * Wraps BlobData with DRDA null-flag handling and its own rules for copying and for marking NULL.
 * Incoming rows and parameters first read a flag that sets isNull. Only a zero flag lets BlobData
 * decode the value, while a set parameter flag is routed to the descriptor's holder through
 * rejectOffset. getCopy either recycles this instance or hands out a new, empty one that carries
 * the same storage mode.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class FormattedData
extends BlobData
implements VersionedColumn
{
    private static String footprint = "$Revision$";
    
    public FormattedData( BaseConnection session, DrdaConnection drdaSession )
    {
        super( session, drdaSession );
    }
    
    /**
     * A fresh instance is reset and returned itself instead of being duplicated. Otherwise the new
     * object is built on the same connection and drdaSession and is reset, then takes only
     * storageMode from this one. No value, null flag or inline data is carried over.
     */
    @Override
    public  final   DataHolder  getCopy()
    {
        if ( fresh )
        {
            reset();
            return this;
        }
        
        FormattedData  result = new FormattedData( getConnection(), drdaSession );
        
        result.reset();
        result.storageMode = storageMode;

        return result;
    }
    
    // Marks the value as SQL NULL after checking the type is allowed here.
    @Override
    public  final   void    rejectOffset( int dataType )
    throws SQLException
    {
        // An incompatible type throws SQLException with state HY000 and leaves isNull, modified
        // and inlineData as they were.
        if ( !isCompatibleType( dataType ) )
        {
            throw new SQLException( "It is a development-time error to specify this type to 'setNull' on this BaseData object.",
                                    "HY000" );
        }

        isNull = true;
        // Clearing modified and inlineData discards any value set earlier. setNull, by contrast,
        // changes only isNull.
        modified = false;
        inlineData = null;
    }
    
    @Override
    public  final   boolean readNullFlag
        ( DrdaBuffer buffer, ColumnDescriptor icd ) throws SQLException, DrdaException
    { isNull = DrdaDataType.hasNonZeroFlag( buffer ); return isNull; }
    @Override
    public  final   boolean writeNullFlag
        ( DrdaWriter writer, ColumnDescriptor ocd ) throws SQLException, DrdaException
    { DrdaDataType.writeBooleanFlag( writer, isNull ); return isNull; }

    @Override
    public  final   void    readRowData
        ( DrdaRequest request, DrdaBuffer buffer, ColumnDescriptor icd )
        throws SQLException, DrdaException
    { if ( !readNullFlag( buffer, icd ) ) { super.readRowData( request, buffer, icd ); } }

    @Override
    public  final   void    readParameterData
        ( DrdaRequest request, DrdaBuffer buffer, ColumnDescriptor icd )
        throws SQLException, DrdaException
    { if ( readNullFlag( buffer, icd ) ) { icd.holder.rejectOffset( type ); }
      else { super.readParameterData( request, buffer, icd ); } }

    @Override
    public  final   void    setNull( boolean isNull )
    throws SQLException
    { this.isNull = isNull; }

}
