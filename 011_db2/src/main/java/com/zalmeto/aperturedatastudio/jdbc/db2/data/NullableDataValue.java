package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/** The interface used for nullable data values; it is responsible for
    null indication. */

public interface NullableDataValue extends DataValue {

	/**
	 * A distinct name is used because a field named revisionTag here would hide the one inherited
	 * from DataValue.
	 */
	String revisionTag2 = "$Revision$";

    /**
     * Read the null indicator.
     * @return true if the value is null.
     */
    boolean readNullFlag(DrdaBuffer in_data, ColumnDescriptor derda) 
        throws SQLException,DrdaException;

    
    /**
     * Write the null indicator.
     * @return true if the value is null.
     */
    boolean writeNullFlag(DrdaWriter data, ColumnDescriptor derda) 
        throws SQLException  ,DrdaException;

}
