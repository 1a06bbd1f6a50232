package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

/**
 * Nullable variant of DecimalData.
 */
public class NullableCharData extends DecimalData implements NullableDataValue {
    
    private static String footprint = "$Revision$";

    /**
     * Create a new nullable data value for the given connection.
     */
    public NullableCharData(BaseConnection connection)
    {
        super( connection );
    }

    /**
     * Read the null flag and set the value. Keep class variable 
     * null indicator up to date. 
	 */
	public final boolean readNullFlag(final DrdaBuffer	in_data,
			final ColumnDescriptor derda) 
        throws java.sql.SQLException,DrdaException
    {
        // Each read replaces the flag, so a null left from an earlier row never sticks.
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
        // The stored flag is returned so callers know whether data must follow the indicator.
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
        // A null row value consumes only its indicator; the inherited reader runs only for
        // non-null.
        if (readNullFlag(in_data, derda)) return;

        super.readRowData(request, in_data, derda);
    }

    /**
     * Read the null flag and, for a non-null value, the parameter value.
     * A null value is passed on to the parameter holder.
	 */
    public final void readParameterData(final DrdaRequest request, 
                                        final DrdaBuffer in_data,
                                        final ColumnDescriptor parameter_info) 
            throws java.sql.SQLException, DrdaException
    {
        if (readNullFlag(in_data, parameter_info))
        {
            // A null parameter is passed on as a null of this type and no value bytes are read.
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
        // Any flag is accepted; the value is simply marked null or not null.
        isNull = null1;
    }
}
