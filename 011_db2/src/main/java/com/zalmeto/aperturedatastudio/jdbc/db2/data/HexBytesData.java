/*
 * Holds a string of hex digits and turns it into bytes on demand, so it can be sent as a DRDA
 * parameter. Row and parameter reads fill the inherited stringValue. convertTo then fills
 * binaryBuffer, either through a CharConverter or by pairing hex digits, and caches the byte count
 * in binaryLength. writeParameterData sends those bytes when convertTo has run since the last
 * change, and sends the string otherwise. setObject, setValue and materialize each set
 * binaryLength back to -1, so the next convertTo does the work again.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.CharClobData;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

/**
 * Hex string value that can be converted to bytes.
 */
public class HexBytesData extends CharClobData implements DataValue {

    private static String footprint = "$Revision$";
    
    /**
     * -1 means no conversion has run since the value last changed; any other value is the count of
     * valid leading bytes in binaryBuffer.
     */
    private int binaryLength = -1;
    /**
     * This buffer is reused across conversions and only ever grows, so it can be longer than
     * binaryLength; bytes past binaryLength are left over from earlier conversions.
     */
    private byte[] binaryBuffer = DrdaConstants.EMPTY_BYTES;
    
    public HexBytesData(BaseConnection connection) {
        super();
        setConnection (connection);
    }
    
    private void reset() {
        this.binaryLength = -1;
    }

    @Override
    public void materialize() throws SQLException {
        // Drops the cached bytes and leaves the string alone, so the next convertTo rebuilds them.
        this.binaryLength = -1;
    }

    @Override
	public final void setObject(int sqlType, Object value) throws SQLException {
        reset();
        super.setObject(sqlType, value);
    }

    @Override
    public final void setValue(BaseData baseData) throws SQLException {
        reset();
        super.setValue(baseData);
    }
    
    @Override
    public void readRowData(DrdaRequest request,
                            DrdaBuffer buffer,
                            ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        stringValue = columnDescriptor.dataType.readString(buffer,
                                                    columnDescriptor);
    }

    @Override
    public void readParameterData(DrdaRequest request,
                                  DrdaBuffer buffer,
                                  ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        stringValue = columnDescriptor.dataType.readString(buffer,
                                                    columnDescriptor);
        
        if (columnDescriptor.parameter.getData() != this) {
            // BaseData is not reference by row value, so set directly into field.
            columnDescriptor.parameter.setString(stringValue);
        }
    }

    @Override
    public final void writeParameterData(DrdaRequest request,
                                       DrdaWriter writer,
                                       ColumnDescriptor columnDescriptor) 
        throws SQLException, DrdaException
    {
        if (DrdaDataType.writeBooleanFlag(writer, isNull))
            return;
        
        // Only convertTo sets binaryLength, so the bytes are sent only when it has run after the
        // last change.
        if (binaryLength != -1)
            columnDescriptor.dataType.writeBytes(request, writer, columnDescriptor, binaryBuffer, 0, binaryLength);
        else
            columnDescriptor.dataType.writeString(request, writer, columnDescriptor, stringValue);
    }

    @Override
    public final int getLength() throws SQLException {
        // Counts characters of the hex text, not decoded bytes: "1F" gives 2.
        return (stringValue == null) ? 0 : stringValue.length();
    }

    @Override
    public final int getStreamLength() throws SQLException {
        // Returns the byte count from the last convertTo, or -1 if it has not run since the value
        // changed.
        return binaryLength;
    }

    @Override
    public final int convertTo(CharConverter converter) throws SQLException {
        // A cached result is returned as it stands; a null string yields 0 bytes and caches that.
        if (binaryLength == -1) {
            if (stringValue == null)
                return (binaryLength = 0);
            
            if (converter != null)
            {
                // The buffer is sized for the worst case so encode cannot run past its end: 10
                // characters at up to 3 bytes each need 30. The return value of encode becomes the
                // length.
                int maxLength = stringValue.length() * converter.getMaxBytesPerChar();
                if (binaryBuffer.length < maxLength)
                    binaryBuffer = new byte[maxLength];
                
                try {
                    binaryLength = converter.encode(stringValue, binaryBuffer, 0);
                } catch (DrdaException de) {
                    throw connection.context.exceptions.toSQLException(de);
                }
            }                
            else
            {
                // Without a converter the string is read as hex, two digits per byte, so an odd
                // digit count is rejected before any byte is written.
                if ((stringValue.length() % 2) != 0)
                    throw new SQLException("Invalid hex string - string contains odd number of digits");
    
                binaryLength = stringValue.length() / 2;
                if (binaryBuffer.length < binaryLength)
                    binaryBuffer = new byte[binaryLength];
    
                int index = 0;
                for (int i = 0; i < stringValue.length(); i++) {
                    char ch = stringValue.charAt(i);
                    // Clear bytes left over from an earlier conversion
                    if ((i % 2) == 0)
                        binaryBuffer[index] = 0;
                    // Letters and digits are told apart by range, and then their low four bits
                    // give the value. 'A' and 'a' both give 1, and adding 9 makes 10; '7' gives 7.
                    // Tracing "1F": '1' makes the byte 1, which is shifted to 0x10; 'F' then adds
                    // 15, giving 0x1F. Byte overflow wraps under compound assignment, and the bit
                    // pattern stays correct.
                    if ((ch >= 'A') && (ch <= 'F') || (ch >= 'a') && (ch <= 'f'))
                        binaryBuffer[index] += (ch & 0x0F) + 9;
                    else if ((ch >= '0') && (ch <= '9'))
                        binaryBuffer[index] += (ch & 0x0F);
                    else 
                        throw new SQLException("Invalid hex string - string contains invalid hex character");
                    
                    // An even position holds the high digit, so it is shifted up; an odd position
                    // completes the byte and moves index on.
                    if ((i % 2) == 0)
                        binaryBuffer[index] <<= 4;
                    else
                        index++;
                }
            }
        }
        return binaryLength;

    }

    @Override
    public final boolean canReset() { return false; }    

    /**
     * Only a described null is refused; in any other case the call returns and leaves isNull as it
     * was.
     */
    @Override
    public void setNull(boolean isDescribed) throws SQLException {
        // Hex nulls are not supported.
        if (isDescribed)
            throw DrdaDataType.unsupportedConversion(getClass().toString(), "null");
    }

    @Override
    public final boolean isCompatibleType(int sqlType) {
        // Accepts the value's own type plus the code 10.
        return sqlType == type || sqlType == 10;
    }

    @Override
    public final String getString() throws SQLException {
        // Returns the hex text itself, not the decoded bytes.
        return stringValue;
    }

}
