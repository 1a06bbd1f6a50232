/*
 * Adds DRDA null-indicator handling and instance recycling to BaseModifiedFormattedData. Row and
 * parameter reads check a flag first and set isNull from it, handing off to the base class only
 * for non-null values. Null parameters go to icd.holder.rejectOffset. getCopy either resets and
 * returns this object or builds a new one that takes over the scratch buffer.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class ModifiedFormattedData
extends BaseModifiedFormattedData
implements VersionedColumn
{
    private static String footprint = "$Revision$";

    public ModifiedFormattedData( BaseConnection session,
                                  DrdaConnection drdaSession, CharConverter converter )
    {
        super( session, drdaSession, converter );
    }
    
    /**
     * A fresh instance is reused after reset. Otherwise the copy is built from the same
     * connection, drdaConnection and descriptor and receives storageMode, but none of this
     * object's value.
     */
    @Override
    public  final   DataHolder  getCopy()
    {
        if ( fresh )
        {
            reset();
            return this;
        }
        
        ModifiedFormattedData  result = new ModifiedFormattedData( getConnection(), drdaConnection, descriptor );
        
        result.reset();
        result.storageMode = storageMode;
        result.scratchBuffer = scratchBuffer;
        // Nulling this side leaves the copy as the only holder of the scratch buffer from here on,
        // so the two objects do not share it.
        scratchBuffer = null;

        return result;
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

    /**
     * Changes isNull alone; the scratch buffer and storage mode are left as they are.
     */
    @Override
    public  final   void    setNull( boolean isNull )
    throws SQLException
    { this.isNull = isNull; }

}
