package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Abstract Boolean basetype from which other Boolean objects extend.
 */
public abstract class BooleanBaseData extends BaseData {
   private static String footprint =
      "$Revision$";

   /**
    * the value of this object
    */
   protected boolean value;
   
   /**
    * Constructor for abstract boolean base type.
    * It handles the housekeeping in all the base type constructors.
    *
    * @param c the connection
    * @param type the type of this object (from BaseData)
    */
   public BooleanBaseData (BaseConnection c, int type) {
      // The subclass supplies its own type code; the value starts as false and the object is not
      // marked null here.
      this.type = type;
      this.connection = c;
   }

   /**
    * Fills this BaseData object with a value from another BaseData object.
    * @param baseData This is the data object that this data object
    * will get it's data from.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void populate (BaseData baseData)
      throws SQLException {
      // The null state is taken from the source by the superclass call, and the value is copied
      // only if that left this object non-null.
      super.populate (baseData);
      if (!isNull) {
         // A boolean source is copied field to field. Any other type goes through its getBoolean
         // with this connection's exceptions, so a conversion failure carries this connection's
         // messages.
         if (baseData instanceof BooleanBaseData)
            value = ((BooleanBaseData) baseData).value;
         else value = baseData.getBoolean (connection.exceptions);
      }
   }

   /**
    * Returns a new BooleanData object which is a deep copy of this object.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public BaseData copy() throws SQLException {
      // The copy is always a BooleanData, whatever subclass this object is.
      BaseData copy = new BooleanData (connection);
      if (isNull) copy.setSqlNull();
      else copy.setBoolean (value);
      return copy;
   }

   /**
    * Converts the pending input object to the value of this object.
    * @exception SQLException A comms failure or other exception occurred
    * or the object is the wrong type.
    */
   @Override
   protected void convertInput () throws SQLException {
      // An entry that is not a Boolean throws ClassCastException. A null entry makes this object
      // SQL_NULL and leaves the old value in place.
      Boolean value = (Boolean) pendingObjects [0];
      if (value == null) isNull = true;
      else { isNull = false; this.value = value.booleanValue (); }
   }

   /**
    * updates this object to the given value
    * @param aBool the new value for this object to store
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void setBoolean (boolean aBool) throws SQLException {
      // Dropping the pending input object means the value given here is the one kept.
      value = aBool; isNull = false;
      pendingConversion = false; pendingObjects = null;
   }

   /**
    * Updates this object to the new value.  If the string object contains
    * a case insensitive instance of "true" or "1" then the value is
    * set to true.  If the string object contains a case insensitive
    * instance of "false" or "0" then the value is set to false.
    * Any other string leaves the value unchanged.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void setString (String aString) throws SQLException {
      // Pending input is dropped before the null check, so a null string also discards it.
      pendingConversion = false;
      pendingObjects = null;
      if (aString == null) {
         isNull = true;
      } else {
         isNull = false;
         // Trimming lets " TRUE " or "0 " match. A string such as "yes" still clears isNull but
         // keeps the previous value.
         aString = aString.trim ();
         pendingConversion = false;
         pendingObjects = null;
         if (aString.equalsIgnoreCase ("true") ||
             aString.equalsIgnoreCase ("1"))
            value = true;
         else if (aString.equalsIgnoreCase ("false") ||
                  aString.equalsIgnoreCase ("0"))
            value = false;
      }
   }

   /**
    * Updates this object to the new value.
    * @param type the type of the given object
    * @param object the object to be set in this BaseData; a Boolean,
    * or null for SQL_NULL.
    *
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void setData (int type, Object object) throws SQLException {
      // The type argument is not consulted. A non-null object that is not a Boolean throws
      // ClassCastException.
      if (object == null)
         isNull = true;
      else {
         value = ((Boolean) object).booleanValue ();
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
         // The throw comes before the pending state is cleared, so a rejected type leaves any
         // pending input in place.
         throw new SQLException (msg, "HY000");
      }
      pendingConversion = false;
      pendingObjects = null;
   }

   /**
    * Gets the value of this object as a Boolean, or null if it is SQL_NULL.
    *
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public Object getObject() throws SQLException {
      // SQL_NULL gives null, not Boolean.FALSE.
      return isNull ? (Object) null : new Boolean (value);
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
      // new BigDecimal(1.0) is exactly 1 with scale 0, and 0.0 gives 0.
      return isNull ? (BigDecimal) null :
         value ? new BigDecimal (1.0) : new BigDecimal (0.0);
   }

   /**
    * returns the value of this object as a boolean
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public boolean getBoolean (BaseExceptions e)
      throws SQLException {
      // SQL_NULL reads as false, the same as a stored false.
      return isNull ? false : value;
   }

   /**
    * returns the value of this object as a byte
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public byte getByte (BaseExceptions e)
      throws SQLException {
      // true gives 1; false and SQL_NULL both give 0. The same mapping is used for short, int,
      // long, float and double below.
      return isNull ? (byte) 0 : value ? (byte) 1 : (byte) 0;
   }

   /**
    * returns this object as a short
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public short getShort (BaseExceptions e)
      throws SQLException {
      return (short) (isNull ? 0 : value ? 1 : 0);
   }

   /**
    * returns this object as a boolean.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public boolean booleanValue () throws SQLException {
      // isNull is not checked, so a null object returns whatever value last held.
      return value;
   }

   /**
    * returns this object as an int
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public int getInt (BaseExceptions e)
      throws SQLException {
      return isNull ? 0 : value ? 1 : 0;
   }

   /**
    * returns this object as a long
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public long getLong (BaseExceptions e)
      throws SQLException {
      return isNull ? 0 : value ? 1 : 0;
   }

   /**
    * returns this object as a float
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public float getFloat (BaseExceptions e)
      throws SQLException {
      return isNull ? 0 : value ? 1 : 0;
   }

   /**
    * returns this object as a double
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public double getDouble (BaseExceptions e)
      throws SQLException {
      return isNull ? 0 : value ? 1 : 0;
   }

   /**
    * returns this object as a string.
    * @exception SQLException A comms failure or other exception occurred.
    * @param maxLength the maximum length of the returned string (not used here).
    * @param e the exception to throw in case of error. We pass the exceptions
    * in so the correct error message is thrown.
    */
   @Override
   public String getString (int maxLength, BaseExceptions e) throws SQLException {
      // Gives "true" or "false"; maxLength is ignored because neither string can exceed a useful
      // limit.
      return isNull ? (String) null : String.valueOf (value);
   }

   /**
    * This method marshalls BooleanBaseData.
    *
    * @param pw The ProtocolWriter which holds the data for this object.
    * @exception SQLException A data marshalling error occured.
    */
   @Override
   public void write (ProtocolWriter pw)
      throws SQLException {
      // Write out a nullable boolean
      pw.writeBoolean (isNull);
      // Wire format is a null flag, then the value only when non-null: one boolean for SQL_NULL
      // and two otherwise. read must consume the same sequence.
      if (!isNull) {
         pw.writeBoolean (value);
      }
   }

   /*
    * This method reads a nullable boolean from the protocol stream
    * into this object.
    *
    * @param pr The ProtocolReader which holds the data for this object.
    * @exception SQLException if a marshalling error occured.
    */
   @Override
   public void read (ProtocolReader pr)
      throws SQLException {
      // Reads in the order write produced: the flag first, then the value only if not null.
      isNull   = pr.readBoolean ();
      if (!isNull) value = pr.readBoolean ();
      // Pending input is dropped so the value just read is the one kept.
      pendingConversion = false;
      pendingObjects = null;
   }
}
