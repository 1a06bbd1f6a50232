/*
 * Adds a DRDA null indicator to DecimalData values. readNullFlag records in isNull whether the
 * buffer's flag is nonzero. The row and parameter readers let DecimalData decode only when the
 * flag is zero, and they route a null parameter to icd.holder through rejectOffset. writeNullFlag
 * writes isNull as a boolean flag.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class WrappedData
extends DecimalData
implements NullableDataValue
{
    private static String footprint = "$Revision$";

    public WrappedData( BaseConnection session )
    {
        super( session );
    }
    
    /**
     * Reassigns isNull on every read, so it has to be called before the decimal bytes; both
     * readers do this first.
     */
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

    /**
     * Sets isNull directly, with no type check and no change to the decimal held.
     */
    @Override
    public  final   void    setNull( boolean isNull )
    throws SQLException
    { this.isNull = isNull; }

}
