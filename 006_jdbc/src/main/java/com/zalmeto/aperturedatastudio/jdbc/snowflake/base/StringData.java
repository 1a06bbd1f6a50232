package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.ByteEncoding;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.StreamUtils;

/**
 * Represents data that can only contain text data.
 */
public class StringData extends BaseData
{
	/** The internal character buffer. */
	protected char[] chars;
	/** The valid length of the internal character buffer. */
	protected int charLength;
	private boolean wrapEnabled = true;

	/**
	 * Constructor for StringData.
	 * 
	 * @param subType
	 *            the type from which the subType of this BaseData object is
	 *            derived.
	 * @param connection
	 *            the connection that this BaseData object is associated with.
	 * @param length
	 *            the initial size of the internal character buffer.
	 */
	protected StringData(BaseConnection connection, int subType, int length) {
		super();
		// The valid length starts at 0 while the buffer holds length chars.
		this.chars = new char[length];
		this.type = subType;
		this.connection = connection;

	}

	@Override
	public void setWrapEnabled(boolean wrapEnabled) {
		this.wrapEnabled = wrapEnabled;
	}

	/**
	 * Populates this BaseData object with the same value as that of the
	 * specified BaseData object.
	 * 
	 * @param data
	 *            The BaseData object used to the populate this BaseData object.
	 *            Any other BaseData object is converted through its String
	 *            value.
	 * @throws SQLException
	 *             thrown if the specified BaseData object cannot be used to
	 *             populate this BaseData object.
	 */
	@Override
	public void populate(BaseData data) throws SQLException {
		super.populate(data);
		if (isNull)
			return;

		// Any other type goes through its full String form, where -1 means no limit; a null from
		// getString makes this object null too.
		if (data instanceof StringData) {
			StringData stringData = (StringData) data;

			// The buffer only grows; a shorter value reuses it, and charLength marks where the
			// valid text ends.
			if (stringData.charLength > this.chars.length)
				this.chars = new char[stringData.charLength];

			System.arraycopy(stringData.chars, 0, this.chars, 0,
					stringData.charLength);
			this.charLength = stringData.charLength;
		} else
			setString(data.getString(-1, connection.exceptions));
	}

	/**
	 * Sets the data that this BaseData object represents to be the specified
	 * value.
	 * 
	 * @param value
	 *            the value.
	 * @param col
	 *            the sql type of the value (not used in this implementation).
	 */
	@Override
	public void setObject(int col, Object value) throws SQLException {
		loaded = false;
		values = null;
		// A non-null value must be a String, otherwise the cast throws ClassCastException; col is
		// not checked.
		if (value == null)
			isNull = true;
		else
			setString((String) value);
	}

	/**
	 * Sets the data that this BaseData object represents to be the specified
	 * value, using the sql type derived from the value.
	 * 
	 * @param value
	 *            the value.
	 */
	@Override
	public void setObjectDirect(Object value) throws SQLException {
		// setObject here ignores the sql type, so the derived type has no effect on the stored
		// text.
		setObject(getSqlType(value), value);
	}

	/**
	 * Sets this BaseData object to be null. The specified sql type is ignored.
	 * 
	 * @param sqlType
	 *            the sql type.
	 */
	@Override
	public void setNull(int sqlType) throws SQLException {
		// Unlike BytesData, any sql type is accepted.
		isNull = true;
		loaded = false;
		values = null;
	}

	/**
	 * Sets this BaseData object to be null. This is a direct call and will not
	 * perform checks on the type.
	 */
	@Override
	public void setNullValue() {
		isNull = true;
		loaded = false;
		values = null;
	}

	/**
	 * Sets the data that this BaseData object represents to be the specified
	 * String value.
	 * 
	 * @param value
	 *            the String value.
	 */
	@Override
	public void setString(String value) throws SQLException {
		loaded = false;
		values = null;
		if (value == null) {
			isNull = true;
			return;
		}

		isNull = false;

		// The buffer grows only when needed. "abc" put into a 10-char buffer keeps the buffer and
		// sets charLength to 3.
		int length = value.length();
		if (chars.length < length)
			chars = new char[length];
		value.getChars(0, length, chars, 0);
		charLength = length;
	}

	/**
	 * Returns null if this BaseData object represents a null (as per the method
	 * <code>isNull</code>), otherwise returns a String object based on the
	 * value of this BaseData object.
	 * 
	 * @return null if this BaseData object represents a null (as per the method
	 *         <code>isNull</code>), otherwise a String object based on the
	 *         value of this BaseData object.
	 */
	@Override
	public Object getObject() throws SQLException {
		if (isNull)
			return null;
		return new String(chars, 0, charLength);
	}

	/**
	 * Returns an ASCII stream for retrieving the data represented by this
	 * BaseData object
	 * 
	 * @param maxLength
	 *            the maximum length.
	 * @param connection
	 *            the connection extracting the data, used to determine if
	 *            binary files are restricted.
	 * @param exceptions
	 *            the sql exception generator.
	 * @return the required stream, or null if this BaseData object represents a
	 *         null (see <code>isNull</code>).
	 * @throws SQLException
	 */
	@Override
	public InputStream getAsciiStream(int maxLength,
			BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		String value = new String(chars, 0, charLength);
		InputStream is = StreamUtils.toInputStream(value);

		// The stream length is taken as the character count of the value.
		int length = value.length();

		// wrap the stream so that its length is known
		if (is != null) {
			if (!(is instanceof BinaryStream))
				is = new BinaryStream(is, length, connection, exceptions);
			
			// -1 means no limit; any other maxLength is stored as the stream's limit.
			if (maxLength != -1)
				((BinaryStream) is).maxLength = maxLength;
		}
		return is;
	}

	@Override
	public InputStream getAsciiStream(int maxLength,
			BaseConnection connection, BaseExceptions exceptions,
			boolean markAccess) throws SQLException {
		return getAsciiStream(maxLength, connection, exceptions);
	}

	/**
	 * Returns a BigDecimal value based on the value of this BaseData object.
	 * 
	 * @param exceptions
	 *            the sql exception generator.
	 * @return a BigDecimal value based on the value of this BaseData object.
	 * @throws SQLException
	 */
	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions)
			throws SQLException {
	   if (isNull)
	        return null;

	       try
	       {
	           String value = new String(chars, 0, charLength);
	           // Surrounding blanks are trimmed before parsing, so " 12.50 " gives 12.50; any
	           // parse failure becomes error 6024.
	           return new BigDecimal(value.trim());
	       }
	       catch (Exception _ex)
	       {
	           if (_ex instanceof SQLException)
	               throw (SQLException)_ex;
	           throw exceptions.createException(6024);
	       }
	}

	/**
	 * Returns the value of this BaseData object.
	 * 
	 * @param exceptions
	 *            the sql exception generator.
	 * @return the value of this BaseData object.
	 * @throws SQLException
	 */
	@Override
	public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
	    if (isNull)
            return false;
        
        String value = new String(chars, 0, charLength).trim();
        
        boolean rv;
        
        // Accepts true, t and 1 or false, f and 0 in any case after trimming; anything else, the
        // empty string included, throws error 6024. This set is wider than BooleanData.setString,
        // which does not accept t or f.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("1"))
            rv = true;
        else
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("f") || value.equalsIgnoreCase("0"))
            rv = false;
        else
            throw exceptions.createException(6024);
        
        return rv;
	}

	/**
	 * Returns a byte value based on the value of this BaseData object.
	 * 
	 * @return a byte value based on the value of this BaseData object.
	 * @throws SQLException
	 */
	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException {
		if (isNull)
            return 0;

        try
        {
            String value = new String(chars, 0, charLength).trim();           
            // Byte.parseByte rejects values outside -128..127, so "200" becomes error 6024 rather
            // than wrapping.
            return Byte.parseByte(value);
        }
        catch (Exception _ex)
        {
            if (_ex instanceof SQLException)
                throw (SQLException)_ex;
            throw exceptions.createException(6024);
        }
	}

	/**
	 * Returns an array of bytes based on the value of this BaseData object.
	 * 
	 * @param maxLength
	 *            the maxmimum length of the array.
	 * @param encoding
	 *            the encoding identifier, see ByteEncoding
	 * @param exceptions
	 *            the sql exception generator.
	 * @return an array of bytes based on the value of this BaseData object.
	 * @throws SQLException
	 */
	@Override
	public byte[] getBytes(int maxLength, ByteEncoding encoding,
			BaseExceptions exceptions) throws SQLException {
		if (isNull)
            return null;

        String string = new String(chars, 0, charLength);
        byte ary[] = getBytes(string, encoding, exceptions);
        // maxLength limits the encoded bytes, not the chars; where the encoding uses several bytes
        // per char, the cut can split a character.
        if(maxLength != -1 && ary.length > maxLength)
        {
            byte trim[] = new byte[maxLength];
            System.arraycopy(ary, 0, trim, 0, maxLength);
            ary = trim;
        }
        return ary;
	}

	/**
	 * Returns an Reader for retrieving the data represented by this BaseData
	 * object
	 * 
	 * @param maxLength
	 *            the maximum length.
	 * @param connection
	 *            the connection extracting the data, used to determine if
	 *            binary files are restricted.
	 * @param exceptions
	 *            the sql exception generator.
	 * @return the required Reader, or null if this BaseData object represents a
	 *         null (see <code>isNull</code>).
	 * @throws SQLException
	 */
	@Override
	public Reader getCharacterStream(int maxLength, BaseConnection connection,
			BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		String value = new String(chars, 0, charLength);
		Reader is = new StringReader(value);

		int length = value.length();

		// wrap the reader so that its length is known
		if (is != null) {
			// With wrapping off, the plain StringReader is returned and maxLength is ignored.
			if (wrapEnabled) {
				if (!(is instanceof LimitedReader))
					is = new LimitedReader(is, length, connection,
							exceptions);
				if (maxLength != -1)
					((LimitedReader) is).limit = maxLength / 2;
			}
		}
		return is;
	}

	@Override
	public Reader getCharacterStream(int maxLength, BaseConnection connection,
			BaseExceptions exceptions, boolean markAccess) throws SQLException {
		return getCharacterStream(maxLength, connection, exceptions);
	}

	/**
	 * Returns a short based on the value of this BaseData object.
	 * 
	 * @return a short value based on the value of this BaseData object.
	 * @throws SQLException
	 */
	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException {
	    if (isNull)
            return 0;

        try
        {
            String value = new String(chars, 0, charLength).trim();           
            return Short.parseShort(value);
        }
        catch (Exception _ex)
        {
            if (_ex instanceof SQLException)
                throw (SQLException)_ex;
            throw exceptions.createException(6024);
        }
	}

	@Override
	public int getInt(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0;

        try
        {
            String line = new String(chars, 0, charLength).trim();            
            return Integer.parseInt(line);
        }
        catch (Exception _ex)
        {
            if (_ex instanceof SQLException)
                throw (SQLException)_ex;
            throw exceptions.createException(
                                                                6024);
        }
    }
    
    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if (isNull)
            return 0L;

        try
        {
            String line = new String(chars, 0, charLength).trim();           
            return parseLong(line);
        }
        catch (Exception _ex)
        {
            if (_ex instanceof SQLException)
                throw (SQLException)_ex;
            throw exceptions.createException(
                                                                6024);
        }
    }
    
	/**
	 * Returns a float value based on the value of this BaseData object.
	 * 
	 * @return a float value based on the value of this BaseData object.
	 * @throws SQLException
	 */
	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException {
		if (isNull)
            return 0.0f;
        
        try
        {
            String value = new String(chars, 0, charLength).trim();
            Float f = Float.valueOf(value);
            return f.floatValue();
        }
        catch (Exception _ex)
        {
            if (_ex instanceof SQLException)
                throw (SQLException)_ex;
            throw exceptions.createException(
                                                                6024);
        }
	}

	/**
	 * Returns a double value based on the value of this BaseData object.
	 * 
	 * @return a double value based on the value of this BaseData object.
	 * @throws SQLException
	 */
	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException {
		if (isNull)
            return 0.0;
        try
        {
            String string = new String(chars, 0, charLength);
            return parseDouble(string);
        }
        catch (Exception _ex)
        {
            if (_ex instanceof SQLException)
                throw (SQLException)_ex;
            
            throw exceptions.createException(
                                                                6024);
        }
	}

	/**
	 * Returns the full String value of this BaseData object.
	 * 
	 * @return the String value, or null if this BaseData object represents a
	 *         null.
	 */
	@Override
	public String getStringValue() throws SQLException {
		if (isNull)
			return null;

		return new String(chars, 0, charLength);
	}

	/**
	 * Returns a String value based on the value of this BaseData object.
	 * 
	 * @return a String value based on the value of this BaseData object.
	 * @throws SQLException
	 */
	@Override
	public String getString(int maxLength, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		// The text is cut to maxLength chars; -1 or a larger limit returns the whole value.
		// "abcdef" with 4 gives "abcd".
		int len = (maxLength == -1 || charLength <= maxLength ? charLength
				: maxLength);
		return new String(chars, 0, len);
	}

	@Override
	public Date getDate(int maxLength, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			String value = new String(chars, 0, charLength).trim();
			// Date.valueOf needs yyyy-[m]m-[d]d after trimming; any other form throws
			// IllegalArgumentException, reported as error 6024.
			return Date.valueOf(value);
		} catch (Exception _ex) {
			if (_ex instanceof SQLException)
				throw (SQLException) _ex;
			throw exceptions.createException(
					6024);
		}
	}

	@Override
	public Time getTime(int maxLength, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		try {
			String value = new String(chars, 0, charLength).trim();
			// Time.valueOf needs hh:mm:ss after trimming; any other form throws
			// IllegalArgumentException, reported as error 6024.
			return Time.valueOf(value);
		} catch (Exception _ex) {
			if (_ex instanceof SQLException)
				throw (SQLException) _ex;
			throw exceptions.createException(
					6024);
		}
	}

	@Override
	public DateTimeValue getVariant(int maxLength, BaseExceptions exceptions)
			throws SQLException {
		// Any maxLength other than -9999 parses the untrimmed text through fromString with the
		// connection, outside the 6024 handling below. -9999 selects the trimmed valueOf path.
		if (!isNull && maxLength != -9999)
			return DateTimeValue.fromString(new String(chars,
					0, charLength), connection);

		if (isNull)
			return null;

		try {
			return DateTimeValue.valueOf(new String(chars,
					0, charLength).trim());
		} catch (Exception _ex) {
			if (_ex instanceof SQLException)
				throw (SQLException) _ex;
			throw exceptions.createException(
					6024);
		}
	}

	/**
	 * Returns a java.sql.Clob object based on the value of this BaseData
	 * object.
	 * 
	 * @param connection
	 *            the connection through which the object is being requested.
	 * @param exceptions
	 *            the exception generator to use to generate SQLExceptions.
	 * @return the Clob, or null if this BaseData object represents a null (see
	 *         <code>isNull</code>)
	 * @throws SQLException
	 */
	@Override
	public Clob getClob(BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		if (isNull)
			return null;

		// Wrapping is switched off for this call so the Clob gets the plain, unlimited reader; it
		// is switched back on for later callers.
		wrapEnabled = false;

		Reader clobReader = getCharacterStream(-1, connection, exceptions);

		wrapEnabled = true;

		ReaderSource rw = new ReaderSource(exceptions, clobReader);
		Clob clob = new ClobImpl(rw, connection, exceptions);

		return clob;
	}

	/**
	 * Writes this BaseData object to the specified DataWriter object.
	 * 
	 * @param data
	 *            the DataWriter object to write this BaseData object to.
	 * @throws SQLException
	 */
	@Override
	public void writeTo(DataWriter data) throws SQLException {
		if (isNull) {
			// A length of -1 marks null, so readFrom takes -1 as null; otherwise the char count
			// comes first, then the chars.
			data.writeInt(-1);
			return;
		}

		data.writeInt(charLength);
		data.writeChars(chars, 0, charLength);
	}

	/**
	 * Reads data from the specified DataReader object into this BaseData
	 * object.
	 * 
	 * @param data
	 *            the DataReader object to read this BaseData object from.
	 * @throws SQLException
	 */
	@Override
	public void readFrom(DataReader data) throws SQLException {
		// While null, charLength holds -1; every method that reads chars checks isNull first.
		charLength = data.readInt();

		if (charLength == -1)
			isNull = true;
		else {
			isNull = false;

			if (chars.length < charLength)
				chars = new char[charLength];

			data.readChars(chars, 0, charLength);
		}
		loaded = false;
		values = null;
	}

	/**
	 * Creates a clone of this BaseData object. This method will behave
	 * identically to the public method <code>clone</code>,
	 * however the <code>clone</code> method may not be accessible in all cases.
	 * The effect is that this is the safe way to create a clone of a BaseData
	 * object where the instance is not accessible.
	 * 
	 * @return the new cloned BaseData object.
	 * @throws SQLException
	 */
	@Override
	public BaseData cloneData() throws SQLException {
		// The clone is an AbstractSmallValue, not a StringData, and receives the text through
		// setString.
		AbstractSmallValue v = new AbstractSmallValue();
		v.setConnection(connection);

		if (isNull)
			v.setNullValue();
		else
			v.setString(new String(chars, 0, charLength));
		return v;
	}
}
