package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.StreamUtil;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The CharBaseData is the base class for the other
 * character based data classes.
 */
public class CharBaseData extends BaseData {

   /**
    * This holds the data value of this object.
    */
   protected char [] chars;

   /**
    * The length of the data of this object.
    */
   protected int dataLength;
   
   /**
    * should streams be enabled
    */
   private boolean readerEnabled = true;
//------------------------------------------------------------------------------
/**
 * Constructor for the character data base class.  It handles the
 * housekeeping in all the base type constructors.
 * @param type int
 */
protected CharBaseData (BaseConnection connection, int type, int len)
   {
   //
   // set the length of our local data area.
   //
   chars = new char[len];
   //
   // set the object type.
   //
   this.type = type;
   //
   // set the connection.
   //
   this.connection = connection;
   }

/**
 * This method returns a new CharClobData object which is a deep copy of
 * this object.
 * @exception SQLException A comms failure or other exception occurred.
 */

   @Override
   public BaseData copy() throws SQLException {
   //
   // - Create a CharClobData object.
   //
   CharClobData result = new CharClobData ();
   //
   // - Give it our connection and value.
   //
   result.setConnection (connection);
   // The copy is always a CharClobData and holds only the valid prefix of chars, not leftover
   // buffer content.
   if (isNull) result.setSqlNull (); else result.setString (new String (chars, 0, dataLength));
   return result;
   }

   
   /**
    * turns on and off the use of streams
    * @param b the boolean setting to turn on or off streams
    */
   @Override
   public void setStreamsEnabled (boolean b) {
      readerEnabled = b;
   }

/**
 * Fills this BaseData object with a value from another BaseData
 * object.
 * @param bd This is the data object that we will get it's data from.
 */

   @Override
   public void populate (BaseData bd)
      throws SQLException {
      // The null state comes from the superclass call; text is copied only when non-null.
      super.populate (bd);
      if (!isNull) {
         // Character sources copy their buffer directly. Any other type is converted through
         // getString with -1, meaning no length limit.
         if (bd instanceof CharBaseData) {
            CharBaseData cbd = (CharBaseData) bd;
            // The buffer only grows; dataLength marks the valid prefix.
            if (cbd.dataLength > chars.length)
               chars = new char [cbd.dataLength];
            System.arraycopy (cbd.chars, 0, chars, 0, cbd.dataLength);
            dataLength = cbd.dataLength;
         } else setString (bd.getString (-1, connection.exceptions));
      }
   }

@Override
public void setData (int type,
              Object object) throws SQLException {
   // The type argument is not consulted. A non-null object must be a String or the cast throws
   // ClassCastException.
   pendingConversion = false;
   pendingObjects = null;
   //
   // - check to see if the object is null.
   //
   if (object == null) isNull = true;
   else setString ((String) object);                         // cast the object to the native type.
   }
                                                                                
/**
 * typeOf only picks the code passed on, and setData ignores that code.
 */
@Override
public void setObject (Object value)
   throws SQLException {
   // Update the object using the type of the given value
   setData (typeOf (value), value);
   }

/**
 * Sets this object as SQL_NULL.
 *
 * @param type The type of SQL-defined type that we are to represent.
 * @exception SQLException A comms failure or other exception occurred.
 */
@Override
public void setNull (int type)
   throws SQLException {
   // Unlike the binary and boolean types, any type code is accepted here.
   isNull = true;
   pendingConversion = false; pendingObjects = null;
   }
                                                                                
/**
 * Makes this object SQL_NULL.
 */
@Override
public void setSqlNull () {
   isNull = true;
   pendingConversion = false; pendingObjects = null;
   }


/**
 * Sets the value for this data object from a String.
 * @param value SQL_NULL or the string to copy into this object.
 */
@Override
public void setString (String value)
   throws SQLException {
   pendingConversion = false; pendingObjects = null;
   //
   // - Check to see if the string is null.
   //
   if (value == null) {
      isNull = true;
   //
   // - The string is not null so let's populate the string.
   //
   } else {
      isNull = false;
      int len = value.length ();
      // The buffer only grows. Setting "abc" into a 20-char buffer leaves dataLength 3 and chars 3
      // to 19 unchanged.
      if (chars.length < len) chars = new char [len];
      value.getChars (0, len, chars, 0);
      dataLength = len;
      }
   } // setString


/**
 * Returns the value as a String, or null if it is SQL_NULL.
 */
@Override
public Object getObject ()
   throws SQLException {
   // Only the first dataLength chars form the value.
   return isNull ? (Object) null : (Object) new String (chars, 0, dataLength);
   }          

   @Override
   public InputStream getInputStream (int max, BaseConnection conn, BaseExceptions e, boolean flag)
   throws SQLException {
      // The flag is ignored.
      return getInputStream (max, conn, e);
   }

   @Override
   public InputStream getInputStream (int maxSize, BaseConnection conn, BaseExceptions e)
      throws SQLException {
      if (isNull) return null;
      String s = new String (chars, 0, dataLength);
      InputStream is = StreamUtil.toInputStream (s);
      int length = s.length();
      
      if (is != null) {
         // Wrapping in ClobStream makes the cast below safe. A null from toInputStream is returned
         // as is. The length passed is a character count.
         if (!(is instanceof ClobStream))
            is = new ClobStream (is, length, conn, e);
      
         // -1 means no limit.
         if (maxSize != -1)
            ((ClobStream) is).limit = maxSize;
      }
      return is;
   }

@Override
public BigDecimal getBigDecimal (BaseExceptions e)
   throws SQLException {
   // Leading and trailing blanks are trimmed, so " 12.5 " parses. Any parse failure becomes error
   // 6024.
   if (isNull) return null; else try {
      String s = new String (chars, 0, dataLength).trim ();
      return new BigDecimal (s);
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

@Override
public boolean getBoolean (BaseExceptions e)
   throws SQLException {
   if (isNull) return false;
   else {
      String s = new String (chars, 0, dataLength).trim ();
      boolean result = false;
      // Accepts true, t, 1 and false, f, 0, ignoring case after trimming. Any other text throws
      // 6024 instead of defaulting to false.
      if (s.equalsIgnoreCase ("true") || s.equalsIgnoreCase ("t") || s.equalsIgnoreCase ("1"))
         result = true;
      else if (s.equalsIgnoreCase ("false") || s.equalsIgnoreCase ("f") || s.equalsIgnoreCase ("0"))
         ;
      else throw e.createException (6024);
      return result;
      }
   }

@Override
public byte getByte (BaseExceptions e)
   throws SQLException {
   if (isNull) return 0; else try {
      // Byte.parseByte allows only -128 to 127, so "200" fails with 6024.
      return Byte.parseByte (new String (chars, 0, dataLength).trim ());
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

@Override
public byte [] getBytes (int maxSize, CharConverter cc, BaseExceptions e)
   throws SQLException {
   if (isNull) return null;
   byte [] bytes = encodeString (new String (chars, 0, dataLength), cc, e);
   // The cut counts bytes of the encoded form, not characters: 10 encoded bytes with maxSize 4
   // keep the first 4 bytes.
   if (maxSize != -1 && bytes.length > maxSize) {
      byte [] newBytes = new byte [maxSize];
      System.arraycopy (bytes, 0, newBytes, 0, maxSize);
      bytes = newBytes;
      }
   return bytes;
   }


   @Override
   public Reader getCharacterStream (int max, BaseConnection conn, BaseExceptions e, boolean flag)
   throws SQLException {
      // The flag is ignored.
      return getCharacterStream (max, conn, e);
   }

   


   @Override
   public Reader getCharacterStream (int maxSize, BaseConnection conn, BaseExceptions e)
      throws SQLException {
      if (isNull) return null;
      String s = new String (chars, 0, dataLength);
      Reader r = new StringReader (s);
      int length = s.length ();
      // r is never null here. With readerEnabled off, a plain StringReader is returned, which
      // getClob depends on.
      if (r != null && readerEnabled) {
         if (!(r instanceof LobReader))
            r = new LobReader (r , length, conn, e);
         
         // maxSize is halved for the reader limit: 100 gives 50.
         if (maxSize != -1)
            ((LobReader) r).limit = maxSize / 2;
      }
         
      return r;
   }

@Override
public short getShort (BaseExceptions e)
   throws SQLException {
   if (isNull) return 0; else try {
      // Short.parseShort allows only -32768 to 32767; out-of-range text becomes 6024.
      return Short.parseShort (new String (chars, 0, dataLength).trim ());
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

@Override
public int getInt (BaseExceptions e)
   throws SQLException {
   if (isNull) return 0; else try {
      // Integer.parseInt rejects decimals, so "1.0" becomes 6024.
      return Integer.parseInt (new String (chars, 0, dataLength).trim ());
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

@Override
public long getLong (BaseExceptions e)
   throws SQLException {
   if (isNull) return 0; else try {
      return parseLong   (new String (chars, 0, dataLength).trim ());
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

@Override
public float getFloat (BaseExceptions e)
   throws SQLException {
   if (isNull) return 0; else try {
      // Float.valueOf accepts exponent forms, so "1.5e3" gives 1500.0.
      return (float) Float.valueOf(new String (chars, 0, dataLength).trim ()).floatValue();
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

@Override
public double getDouble (BaseExceptions e)
   throws SQLException {
   if (isNull) return 0; else try {
      // Unlike the other numeric getters, the text is passed to parseDouble without trimming.
      return parseDouble   (new String (chars, 0, dataLength));
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

/**
 * returns the string.
 *
 */
@Override
public String getString ()
   throws SQLException {
   // No length limit is applied here, unlike the overload below.
   return isNull ? (String) null : new String (chars, 0, dataLength);
   }

/**
 * returns the string, cut to maxLength characters unless maxLength is -1.
 *
 */
@Override
public String getString (int maxLength, BaseExceptions e)
   throws SQLException {
   if (isNull) return null;
   int len = dataLength;
   // With dataLength 10 and maxLength 4 the first 4 chars are returned; -1 returns all of them.
   if (maxLength != -1 && len > maxLength) len = maxLength;
   return new String (chars, 0, len);
   }

@Override
public java.sql.Date getDate (int maxLength, BaseExceptions e) throws SQLException {
   if (isNull) return null; else try {
      // Date.valueOf needs yyyy-[m]m-[d]d. Any other form throws IllegalArgumentException, which
      // becomes 6024.
      return java.sql.Date.valueOf (new String (chars, 0, dataLength).trim ());
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

@Override
public java.sql.Time getTime (int maxLength, BaseExceptions e) throws SQLException {
   if (isNull) return null; else try {
      // Time.valueOf needs hh:mm:ss; any other form becomes 6024.
      return java.sql.Time.valueOf (new String (chars, 0, dataLength).trim ());
      } catch (Exception exc) {
         if (exc instanceof SQLException) throw (SQLException) exc;
         throw e.createException (6024);
         }
   }

@Override
public DateValue getDateValue (int maxLength, BaseExceptions e) throws SQLException {
   // -9999 selects the plain value parse; any other length parses with the connection
   if (isNull || maxLength == -9999)
      if (isNull) return null;
      else try {
         // This branch trims the text. The connection-based parse below receives it untrimmed, and
         // its failures are not mapped to 6024.
         return DateValue.valueOf (new String (chars, 0, dataLength).trim ());
         } catch (Exception exc) {
            if (exc instanceof SQLException) throw (SQLException) exc;
            throw e.createException (6024);
            }
   else return DateValue.parse (new String (chars, 0, dataLength), connection);
   }

   @Override
   public Clob getClob (BaseConnection conn, BaseExceptions e)
   throws SQLException {
      if (isNull) return null;
      // Turned off so getCharacterStream returns the bare StringReader rather than a LobReader,
      // then turned back on for later callers.
      readerEnabled = false;
      Reader r = getCharacterStream (-1, conn, e);
      readerEnabled = true;
      BufferedClob clob = new BufferedClob (e, r);
      return new NativeClobAdapter (clob, conn, e);
   }

/**
 * Marshalls this data object.
 */

   @Override
   public void write (ProtocolWriter pw)
      throws SQLException {
      // -1 marks SQL_NULL. The length is a count of chars, not bytes.
      if (isNull)
         pw.writeInt (-1);
      else {
         pw.writeInt (dataLength);
         pw.writeChars (chars, 0, dataLength);
         }
      }

/**
 * This method unmarshalls this object from the input stream.
 */

   @Override
   public void read (ProtocolReader pr)
      throws SQLException {
      // For SQL_NULL, dataLength is left at -1, so any use of dataLength must come after an isNull
      // check.
      dataLength = pr.readInt ();
      if (dataLength == -1)
         isNull = true;
      else {
         isNull = false;
         // Check to make sure that we have enough space just in case this object
         // was used prior to this call.
         if (chars.length < dataLength) chars = new char [dataLength];
         // The buffer only grows, so chars beyond dataLength can hold older content.
         pr.readChars (chars, 0, dataLength);
         }
      // Pending input is dropped so the value just read is the one kept.
      pendingConversion = false; pendingObjects = null;
      }

}
