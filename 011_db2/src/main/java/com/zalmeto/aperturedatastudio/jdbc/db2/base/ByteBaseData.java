package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Abstract Byte BaseData from which the other Byte objects extend.
 */
public abstract class ByteBaseData extends BaseData {
   private static String footprint =
      "$Revision$";

   /**
    * the value of this object.
    */
   protected byte value;
   
   /**
    * Constructor for abstract byte base type.
    * It handles the housekeeping in all the base type constructors.
    *
    * @param c the connection
    * @param type the type of this object (from BaseData)
    */
   public ByteBaseData (BaseConnection c, int type) {
      // The subclass supplies its own type code; the value starts as 0.
      this.type = type;
      this.connection = c;
   }

   /**
    * Returns a new ByteData object which is a deep copy of this object.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public BaseData copy() throws SQLException {
      // The copy is always a ByteData, whatever subclass this object is.
      BaseData copy = new ByteData (connection);
      if (isNull) copy.setSqlNull();
      else copy.setByte (value);
      return copy;
   }

   /**
    * Fills this BaseData object with a value from another BaseData object.
    * @param bd This is the data object that we will get it's data from.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void populate (BaseData bd)
      throws SQLException {
      // The null state comes from the superclass call; the value is copied only when non-null.
      super.populate (bd);
      if (!isNull) {
         // A byte source is copied directly. Any other type converts through its getByte, which
         // reports range or format failures with this connection's exceptions.
         if (bd instanceof ByteBaseData)
            value = ((ByteBaseData) bd).value;
         else value = bd.getByte (connection.exceptions);
      }
   }

   /**
    * Converts the pending input object to the value of this object.
    * @exception SQLException A comms failure or other exception occurred
    * or the object is the wrong type.
    */
   @Override
   protected void convertInput () throws SQLException {
      // An entry that is not a Byte throws ClassCastException; a null entry makes this object
      // SQL_NULL.
      Byte value = (Byte) pendingObjects [0];
      if (value == null) isNull = true;
      else { isNull = false; this.value = value.byteValue (); }
   }

   /**
    * Updates this object to the given value.
    *
    * @param aByteValue the value of this object
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void setByte (byte aByteValue)
      throws SQLException {
      // Pending input is dropped so this value is the one kept.
      value = aByteValue;
      isNull = false; pendingConversion = false; pendingObjects = null;
   }

   /**
    * Updates this object to the new value.
    * @param type the type of the given object
    * @param object the object to be set in this BaseData; a Byte,
    * or null for SQL_NULL.
    *
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void setData (int type, Object object) 
      throws SQLException {
      // The type argument is not consulted; a non-null object must be a Byte.
      if (object == null)
         isNull = true;
      else {
         value = ((Byte) object).byteValue ();
         isNull = false;
      }
      pendingConversion = false;
      pendingObjects = null;
   }

   /**
    * Sets this object as SQL_NULL.
    *
    * @param type the type of this object
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void setNull (int type)
      throws SQLException {

      // Check that the type is valid for this BaseData object
      if (isExceptionCorrectForBaseData (type)) isNull = true;
      else {
         // Generate the exception and throw it
         String msg =
            "It is a development-time error to specify this type to 'setNull' on this BaseData object.";
         // The throw comes before the pending state is cleared, so a rejected type leaves pending
         // input in place.
         throw new SQLException (msg, "HY000");
      }
      pendingConversion = false;
      pendingObjects = null;
   }

   /**
    * Gets the value of this object as a Byte, or null if it is SQL_NULL.
    *
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public Object getObject() throws SQLException {
      // SQL_NULL gives null, not a zero Byte.
      return isNull ? null : new Byte (value); 
   }


   /**
    * returns the value of this object as a BigDecimal.
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public BigDecimal getBigDecimal (BaseExceptions e)
      throws SQLException {
      try {
         // Every byte from -128 to 127 is exact as a double, so -5 gives BigDecimal -5.
         return isNull ? null : new BigDecimal ((double) value);
      } catch (Exception exc) {
         // SQLExceptions pass through unchanged. Any other failure becomes error 6024 from the
         // caller's exceptions.
         if (exc instanceof SQLException)
            throw (SQLException) exc;
         throw e.createException (6024);
      }
   }

   /**
    * returns the value of this object as a boolean.
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public boolean getBoolean (BaseExceptions e)
      throws SQLException {
      // Any nonzero byte is true, so -1 and 127 both give true; SQL_NULL gives false.
      return isNull ? false : value != 0 ? true : false;
   }

   /**
    * returns the value of this object as a byte.
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public byte getByte (BaseExceptions e)
      throws SQLException {
      return isNull ? 0 : value;
   }

   /**
    * returns the value of this object as a short integer.
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public short getShort (BaseExceptions e)
      throws SQLException {
      // Widening keeps the sign, so byte -1 gives short -1, not 255.
      return isNull ? 0 : (short) value;
   }

   /**
    * returns the value of this object as an int.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public int intValue () throws SQLException {
      // isNull is not checked, so a null object returns the last stored value.
      return value;
   }

   /**
    * returns the value of this object as an int.
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public int getInt (BaseExceptions e)
      throws SQLException {
      // Sign-extended: byte -128 gives int -128. SQL_NULL reads as 0, the same as a stored 0.
      return isNull ? 0 : value;
   }

   /**
    * returns the value of this object as a long integer.
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public long getLong (BaseExceptions e)
      throws SQLException {
      return isNull ? 0 : value;
   }

   /**
    * returns the value of this object as a float.
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public float getFloat (BaseExceptions e)
      throws SQLException {
      return isNull ? 0 : value;
   }

   /**
    * returns the value of this object as a double.
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public double getDouble (BaseExceptions e)
      throws SQLException {
      return isNull ? 0 : value;
   }

   /**
    * returns the value of this object as a string.
    * @exception SQLException A comms failure or other exception occurred.
    * @param maxLength the maximum length of the returned string (not used here).
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    */
   @Override
   public String getString (int maxLength, BaseExceptions e) throws SQLException {
      // Signed decimal text, e.g. "-12"; maxLength is ignored.
      return isNull ? (String) null : String.valueOf (value);
   }

   /**
    * This method marshalls this object as a null flag followed,
    * if the object is not SQL_NULL, by the byte value.
    *
    * @param pw The ProtocolWriter which holds the data for this object.
    * @exception SQLException A data marshalling error occured.
    */
   @Override
   public void write (ProtocolWriter pw)
      throws SQLException {
      // Write out a nullable byte
      pw.writeBoolean (isNull);
      // Wire format is a null flag, then one byte only when non-null; read consumes the same
      // sequence.
      if (!isNull) {
         pw.writeByte (value);
      }
   }

   /*
    * This method reads a nullable byte from the protocol stream
    * into this object.
    *
    * @param pr The ProtocolReader which holds the data for this object.
    * @exception SQLException if a marshalling error occured.
    */
   @Override
   public void read (ProtocolReader pr)
      throws SQLException {
      // Reads in the order write produced.
      isNull   = pr.readBoolean ();
      if (!isNull) value = pr.readByte ();
      pendingConversion = false; pendingObjects = null;
   }
}
