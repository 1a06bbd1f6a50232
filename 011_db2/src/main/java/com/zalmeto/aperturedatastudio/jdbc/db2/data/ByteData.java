package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ByteBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * A ResultSet getter/setter object used to hold single BYTE values.
 */
public class ByteData extends ByteBaseData implements DataValue {

    /** The revision number for this class */
    private static String footprint = "$Revision$";

    /**
     * 51 is this holder's type code. isCompatibleType also accepts 1.
     */
    public ByteData( BaseConnection source ) { super( source, 51 ); }
    @Override
    public void materialize() throws SQLException { }

    /**
     * Read the contents of a DrdaBuffer into this parameter.
     * 
     * @param request The DrdaRequest to read from.
     * @param reader The DrdaBuffer to read from.
     * @param column The descriptor of the column this value corresponds to.
     */
    @Override
    public void readRowData( DrdaRequest request, DrdaBuffer reader, ColumnDescriptor column )
            throws SQLException, DrdaException {
        value = column.dataType.readByte( reader, column );
    }

    /**
     * Read the contents of a DrdaBuffer into this parameter and pass the value
     * on to the column's target when that is another holder.
     * 
     * @param request The DrdaRequest to read from.
     * @param reader The DrdaBuffer to read from.
     * @param column The descriptor of the column this Data corresponds to.
     */
    @Override
    public void readParameterData( DrdaRequest request, DrdaBuffer reader, ColumnDescriptor column )
            throws SQLException, DrdaException {
        value = column.dataType.readByte( reader, column );
        // When the column's target holds a different holder, the value is copied to it. When the
        // target holds this holder, it already has the value.
        if ( column.parameter.getData() != this ) { column.parameter.setByte(value) ; }
    }

    /**
     * Write out a parameter.
     * 
     * @param request The DrdaRequest object to write to.
     * @param writer The DrdaWriter to write to.
     * @param column The descriptor of the column this Data corresponds to.
     */
    @Override
    public final void writeParameterData(
            DrdaRequest request,
            DrdaWriter writer,
            ColumnDescriptor column )
            throws SQLException, DrdaException {
        // The null flag is written first. The byte follows only when writeBooleanFlag returns
        // false.
        if ( !DrdaDataType.writeBooleanFlag( writer, isNull ) ) {
            column.dataType.writeByte( request, writer, column, value );
        }
    }


    /**
     * Get the length of the data value.
     */
    @Override
    public final int getLength() throws SQLException { return 1; }

    /**
     * Get the length we should use when cycling through this BaseData's
     * data manually.
     */
    @Override
    public final int getStreamLength() throws SQLException { return 1; }

    /**
     * Get the length this object takes when converted.
     * 
     * @param converter Ignored.
     */
    @Override
    public final int convertTo(CharConverter converter) throws SQLException { return 1; }

    /**
     * Always false.
     */
    @Override
    public final boolean canReset() { return false; }

    /*
     * NULL this BaseData object. If 'isNull' is false, then leave the current
     * setting. This is an invalid construction in this case, so we put out an
     * error.
     */
    @Override
    public void setNull( boolean isNull ) throws SQLException
    {
        if ( isNull ) {
            throw DrdaDataType.unsupportedConversion(this.getClass().toString(), "null" );
        }
    }

    /**
     * Is this BaseData compatible with another DRDA type?
     * 
     * @param compareType DRDA ID to check compatibility against
     */
    @Override
    public final boolean isCompatibleType( int compareType)
    {
        // This holder matches its own code, 51, and also 1.
        return ( (compareType == type ) || (compareType == 1 ) );
    }

    /**
     * Get the field value as a byte.
     */
    @Override
    public final byte getByte() throws SQLException {
        return value;
    }

    /**
     * Get the field value as a byte array. This doesn't make sense
     * for a Byte, so this method throws an exception.
     */
    public final byte[] getByteArray() throws SQLException {
        // A single byte has no array form. Use getByte instead.
        throw DrdaDataType.unsupportedConversion( "Byte", "byte[]" );
    }

}
