package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

/**
 * Nullable variant of StreamLobLocator.
 */

public class NullableDateData extends StreamLobLocator
    implements NullableDataValue {

    private static String footprint = "$Revision$";

    public NullableDateData(BaseConnection connection) {
        super(connection);
    }

    public final DataHolder getCopy() {
        // This returns a fresh value of the same class on the same connection; the current data
        // and flag are not copied.
        return new NullableDateData(connection);
    }

    /** Read the null flag and set the value. Keep class variable 
     * null indicator up to date. 
     */
	public final boolean readNullFlag(final DrdaBuffer	in_data,
			final ColumnDescriptor derda) 
        throws java.sql.SQLException,DrdaException
    {
        // The flag is replaced on each read, keeping isNull in step with the last indicator.
        isNull = DrdaDataType.hasNonZeroFlag(in_data);
        return isNull;
    } 

    /** Write the null flag.
     * @return null indicator for convenience
     */
    public final boolean writeNullFlag (  final DrdaWriter data, 
        final ColumnDescriptor derda) 
        throws java.sql.SQLException  ,DrdaException{
        // This returns nullValue itself, not the result of writeBooleanFlag.
        DrdaDataType.writeBooleanFlag(data, isNull);
        return isNull;
    }

    /** Read the null flag and, for a non-null value, the row value.
	 * @throws DrdaException 
	 */
    public final void readRowData(final DrdaRequest request,
                            final DrdaBuffer in_data,
                            final ColumnDescriptor derda) 
        throws java.sql.SQLException,DrdaException
    {
        // Stop after the indicator for null so the locator reader never sees a missing value.
        if (readNullFlag(in_data, derda)) return;

        super.readRowData(request, in_data, derda);
    }

    /** Read the null flag and, for a non-null value, the parameter value.
     * A null value is passed on to the parameter holder.
	 */
    public final void readParameterData(final DrdaRequest request, 
                                        final DrdaBuffer in_data,
                                        final ColumnDescriptor parameter_info) 
            throws java.sql.SQLException, DrdaException
    {
        if (readNullFlag(in_data, parameter_info))
        {
            // For null, the holder gets a null of this type and the inherited reader is skipped.
            parameter_info.holder.rejectOffset(type);
            return;
        }

        super.readParameterData(request,in_data,parameter_info);
    }

    /** Set the null flag. */
    public final void setNull(boolean null1)
        throws java.sql.SQLException
    {
        // Both values are stored; setting true never throws here.
        isNull = null1;
    }
}
