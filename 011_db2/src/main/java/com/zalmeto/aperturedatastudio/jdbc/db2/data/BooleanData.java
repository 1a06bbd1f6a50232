package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BooleanBaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * This class holds boolean data values.
 */
public class BooleanData extends BooleanBaseData implements DataValue {

    /** The revision number for this class */
    private static String footprint = "$Revision$";

    /**
     * 60 is this holder's type code. isCompatibleType also accepts 9.
     */
    public BooleanData( BaseConnection source ) { super( source, 60 ); }
    @Override
    public void materialize() throws SQLException { }

    /**
     * Read the contents of a DrdaBuffer into this parameter.
     * 
     * @param request The DrdaRequest object that owns the result set that we are extracting
     * @param reader The DrdaBuffer to read from.
     * @param column The descriptor of the column this Data corresponds to.
     */
    @Override
    public void readRowData( DrdaRequest request, DrdaBuffer reader, ColumnDescriptor column )
            throws SQLException, DrdaException {
        value = column.dataType.readBoolean( reader, column );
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
        value = column.dataType.readBoolean( reader, column );
        // When the column's target holds a different holder, the value is copied to it. When the
        // target holds this holder, it already has the value.
        if ( column.parameter.getData() != this ) { column.parameter.setBoolean(value) ; }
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
        // The null flag is written first. The boolean follows only when writeBooleanFlag returns
        // false.
        if ( !DrdaDataType.writeBooleanFlag( writer, isNull ) ) {
            column.dataType.writeBoolean( request, writer, column, value );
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
     * @param compareType DRDA Type to check compatibility against
     */
    @Override
    public final boolean isCompatibleType( int compareType) {
        // This holder matches its own code, 60, and also 9.
        return ( (type == compareType ) || (compareType == 9 ) );
    }

    /**
     * Get the data value as a boolean.
     */
    @Override
    public final boolean getBoolean() throws SQLException {
        // The field is returned as it stands, whatever the null flag says.
        return value;
    }

}
