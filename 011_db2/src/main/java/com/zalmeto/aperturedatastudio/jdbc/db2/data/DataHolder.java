/*
 * Declares the contract for a mutable value holder in the DB2 data layer, on top of DataValue. It
 * pairs setters and getters for null flags, scalar, array, locator, stream and character-converter
 * state, and adds positional byte and char reads and writes, stream reading, scaled writing to a
 * DRDA request, copying and reset. Its single default method, getHoldMode, derives the hold mode
 * from the LOB locator alone, so an implementation reports where its value lives just by whether a
 * locator is set.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.CursorReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharBufferHolder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConverterState;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public interface DataHolder extends DataValue
{
    public static String REVISION = "$Revision$";

    /**
     * Hold-mode codes; the default getHoldMode returns only STATE_LOB or STATE_VARIABLE, so
     * STATE_NONE and STATE_FIXED are never produced by it.
     */
    public static final byte STATE_NONE = 0;
    public static final byte STATE_FIXED = 1;
    public static final byte STATE_VARIABLE = 2;
    public static final byte STATE_LOB = 3;

    public void setNull2(boolean value);
    public boolean isNull2();

    public void setLongData(long value);
    public long getLongData();

    public void setByteData(byte value);
    public byte getByteData();

    public byte[] getByteArray();
    public void setByteArray(byte[] value);

    public CursorReader getLobLocator() throws SQLException;
    public void setLobLocator(CursorReader cldi) throws SQLException;

    public void setNullable(boolean value);
    public boolean isNullable();

    public byte[] getBinary() throws SQLException;
    public void setBinary(byte[] value) throws SQLException;

    public BinaryBuffer getRawStream () throws SQLException;
    public void setRawStream (BinaryBuffer stream) throws SQLException;

    public char[] getChars() throws SQLException;
    public void setChars(char[] value, int length) throws SQLException;

    public CharBufferHolder getUnicodeStream() throws SQLException;
    public void setUnicodeStream(CharBufferHolder value) throws SQLException;

    public CharConverter getDescriptor();
    public void setDescriptor(CharConverter value);

    public DataHolder getCopy();

    public void writeScaled(DrdaRequest rdr, DrdaWriter wrtr,
                            ColumnDescriptor cd, short tdd, int bytes)
        throws SQLException, DrdaException;

    /**
     * Reads and writes address the value by a long position, so a start offset beyond int range
     * can be expressed even though each call moves at most len elements.
     */
    public int readBytes(long fromPos, byte[] toBytes, int off, int len)
        throws DrdaException, SQLException;
    public void writeBytes(long atPos, byte[] fromBytes, int off, int len)
        throws DrdaException, SQLException;

    public int readChars(long fromPos, char[] toChars, int off, int len)
        throws DrdaException, SQLException;
    public void writeChars(long atPos, char[] fromChars, int off, int len)
        throws DrdaException, SQLException;

    public int readFromStream(ConverterState descriptor, byte[] b,
                              int position, int bytes, boolean needsMaterialized)
        throws DrdaException, SQLException;

    public void reset();

    /** Sets the holder to SQL NULL of the given type, where the holder allows it. */
    public void rejectOffset(int type) throws SQLException;

    /** STATE_LOB while the value stays on the server behind a locator, STATE_VARIABLE otherwise. */
    public default byte getHoldMode() throws SQLException {
        // getLobLocator runs on every call and any SQLException it throws propagates; a null
        // locator gives STATE_VARIABLE, any non-null one gives STATE_LOB.
        return getLobLocator() != null ? STATE_LOB : STATE_VARIABLE;
    }
} // end of DataHolder
