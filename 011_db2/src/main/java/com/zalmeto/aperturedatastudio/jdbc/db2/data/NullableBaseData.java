package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

/** Nullable variant of StreamLobLocator. */

public class NullableBaseData extends StreamLobLocator implements NullableDataValue {

    private static String footprint = "$Revision$";

    /**
     * Create a new nullable data value for the given connection.
     */
    public NullableBaseData(BaseConnection connection) {
        super( connection );
    }

    /**
     * Return a new data value of the same type for the same connection.
     */
    public final DataHolder getCopy() {
        // The copy is a new, empty value on the same connection; neither the data nor the null
        // flag is carried over.
        return new NullableBaseData(connection);
    }

    /**
     * Read the null flag and set the value. Keep class variable 
     * null indicator up to date. 
	 */
	public final boolean readNullFlag(final DrdaBuffer	in_data,
			final ColumnDescriptor derda) 
			throws java.sql.SQLException,DrdaException {
        // The flag is overwritten on every read, so a value read as null and then as non-null is
        // no longer null.
        isNull = DrdaDataType.hasNonZeroFlag(in_data);
        return isNull;
    } 

    /**
     * Write the null flag.
     * @return null indicator for convenience
     */
    public final boolean writeNullFlag (  final DrdaWriter data, 
                                    final ColumnDescriptor derda) 
        throws java.sql.SQLException  ,DrdaException{
        // Returns the stored flag whatever writeBooleanFlag reports, so callers can skip writing
        // data for null.
        DrdaDataType.writeBooleanFlag(data, isNull);
        return isNull;
    }

    /** Read the null flag and, for a non-null value, the row value.
     * @param request 
     * @param in_data 
     * @param derda 
	 * @throws DrdaException 
	 */
    public final void readRowData(final DrdaRequest request, 
                            final DrdaBuffer in_data,
                            final ColumnDescriptor derda)
        throws java.sql.SQLException,DrdaException {
        // For null, nothing past the indicator is read; earlier data stays, but nullValue marks it
        // null.
        if (readNullFlag(in_data, derda)) return;

        super.readRowData(request, in_data, derda);
    }

    /**
     * Read the null flag and, for a non-null value, the parameter value.
     * A null value is passed on to the parameter holder.
     * @param request 
     * @param in_data 
     * @param parameter_info 
	 */
    public final void readParameterData(final DrdaRequest request, 
                                        final DrdaBuffer in_data,
                                        final ColumnDescriptor parameter_info) 
            throws java.sql.SQLException, DrdaException
    {
        if (readNullFlag(in_data, parameter_info))
        {
            // The holder is told of the null with this type, and the value reader is skipped.
            parameter_info.holder.rejectOffset(type);
            return;
        }

        super.readParameterData(request,in_data,parameter_info);
    }

    /**
     * Set the null flag.
     */
    public final void setNull(boolean null1)
        throws java.sql.SQLException
    {
        // Both true and false are stored here, unlike Utf8StreamData and NumericData, which throw
        // on true.
        isNull = null1;
    }
}
