package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;
import java.util.zip.Checksum;

/**
 * Abstract Binary BaseData from which the other objects extend.
 */
public abstract class BinaryBaseData extends BaseData {
   private static String footprint =
      "$Revision$";
   /**
    * This holds the data value of this object.
    */
   protected byte [] data;

   /**
    * The length of this object.
    */
   protected int dataLength;
   
   /**
    * should streams be enabled
    */
   protected boolean readerEnabled = true;

   /**
    * Constructor for abstract binary base type.  It handles the housekeeping
    * in all the base type constructors.
    *
    * @param c the connection
    * @param type the type of this object (from BaseData)
    * @param len the length of this object
    */
   public BinaryBaseData (BaseConnection c, int type, int len) {
      this.connection = c;
      this.type = type;
      // A fresh object holds len zero bytes, and dataLength reports all of them until a value is
      // set.
      data = new byte [len];
      dataLength = len;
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
    * Fills this object with a value from another BaseData object.
    * @param bd This is the data object that we will get it's data from.
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void populate (BaseData bd)
      throws SQLException {
      super.populate (bd);

      // A null source leaves the old bytes in the buffer; only isNull marks them invalid.
      if (isNull) return;

      if (bd instanceof BinaryBaseData) {
         BinaryBaseData bbd = (BinaryBaseData) bd;
         // The buffer only grows. After copying 4 bytes into a 10-byte buffer, dataLength is 4 and
         // bytes 4 to 9 keep older content.
         if (data.length < bbd.data.length)
            data = new byte [bbd.data.length];
         dataLength = bbd.dataLength;
         // Copies the source's dataLength bytes, not its whole buffer.
         System.arraycopy (bbd.data, 0, data, 0, dataLength);
      } else throw new SQLException
         ("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
   }

   /**
    * Sets this object as SQL_NULL.
    *
    * @param type the type of this object
    * @exception SQLException A comms failure or other exception occurred.
    */
   @Override
   public void setNull (int type) throws SQLException {

      // Check that the type is valid for this BaseData object
      if (isExceptionCorrectForBaseData (type)) isNull = true;
      else {
         // Generate the exception and throw it
         String msg =
            "It is a development-time error to specify this type to 'setNull' on this BaseData object.";
         throw new SQLException (msg, "HY000");
      }
      pendingConversion = false;
      pendingObjects = null;
   }

   /**
    * Updates this object to be SQL_NULL.
    */
   @Override
   public void setSqlNull () {
      isNull = true;
      pendingConversion = false;
      pendingObjects = null;
   }
   
   /**
    * Updates this object to the new value.
    * @param type the type of the given object
    * @param object the object to be set in this BaseData; a byte array,
    * or null for SQL_NULL.
    *
    * @exception SQLException The type is not valid for this object.
    */
   @Override
   public void setData (int type, Object object) throws SQLException {
      // Check that the type of input object is correct for the data
      // object that we are creating.
      if (isExceptionCorrectForBaseData (type)) {
         // Pending input is cleared only once the type is accepted; a rejected type throws before
         // touching any state.
         pendingConversion = false;
         pendingObjects = null;
         if (object == null) isNull = true;
         else {
            // The copy below grows the buffer but never shrinks it; dataLength marks the valid
            // prefix.
            isNull = false;
            // Cast the input to the type that we expect it to be
            byte [] bytes = (byte []) object;
            // If the local buffer is not big enough to hold the input
            // then allocate more space.
            if (bytes.length > data.length) data = new byte [bytes.length];
            // Copy the contents of the input into the local data
            System.arraycopy (bytes, 0, data, 0, bytes.length);
            // Set the length of this object to be the length of the input
            dataLength = bytes.length;
         }
      } else throw new SQLException
         ("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
   }

  
   /**
    * Updates this object to the new value. The offset is not used.
    *
    * @param byteArray the value to be inserted into our internal storage.
    * @param offset The offset.
    */
   @Override
   public void setBytes (byte [] byteArray, int offset) throws SQLException {
      // offset is ignored and the copy always starts at index 0. A null array throws
      // NullPointerException.
      isNull = false;
      if (byteArray.length > data.length) data = new byte [byteArray.length];
      System.arraycopy (byteArray, 0, data, 0, byteArray.length);
      dataLength = byteArray.length;
   }

   /**
    * Same as setBytes (byte [] byteArray, int offset), using only
    * the first len bytes.
    *
    * @param byteArray The new value.
    * @param len the length of byteArray to use.
    * @param offset The offset.
    */
   @Override
   public void setByteRange (byte [] byteArray, int len, int offset)
      throws SQLException {
      isNull = false;
      // len must not exceed byteArray.length, or arraycopy throws IndexOutOfBoundsException.
      if (len > data.length) data = new byte [len];
      System.arraycopy (byteArray, 0, data, 0, len);
      dataLength = len;
   }

   /**
    * Marshalls this data object.
    *
    * @param pw The ProtocolWriter which holds the data for this object.
    * @exception SQLException A data marshalling error occured.
    */
   @Override
   public void write (ProtocolWriter pw)
      throws SQLException {
      // -1 marks SQL_NULL, so an empty value is written as length 0 and stays distinct from null.
      if (isNull)
         pw.writeInt (-1);
      else {
         pw.writeInt (dataLength);
         pw.writeBytes (data, 0, dataLength);
      }
   }

   /**
    * This method unmarshalls the data into this object.
    *
    * @param pr The ProtocolReader which holds the data for this object.
    * @exception SQLException if an exception occured.
    */
   @Override
   public void read (ProtocolReader pr)
      throws SQLException {
      // -1 is the null marker matching write. Any other length replaces the buffer unless it
      // already has exactly that size, so afterwards data.length equals dataLength.
      int l = pr.readInt ();
      if (l == -1) { isNull = true; }
      else {
         // Make sure that we have enough room to unmarshall the input
         if (data == null || data.length != l)
            data = new byte [l];
         // Read ALL of the data from the input stream
         pr.readBytes (data, 0, l);
         dataLength = l;
         isNull = false;
      }
      pendingConversion = false; pendingObjects = null;
   }

   /**
    * returns the checksum value of the binary data
     * @param cd the column descriptor
     * @param cs the checksum
    * @param value the value to return when there is no data
    * @return the value calculated by the checksum.
    */
   @Override
   public long checksum (ColumnInfo cd, Checksum cs,
      long value) {

      // The data must be for a non-SQLNull value and have some
      // length for us to compute the checksum.
      if (!isNull && dataLength > 0) {
         // cs keeps its running state, so the result depends on what was fed into it before. For
         // null or empty data the given value is returned and cs is left untouched.
         cs.update (data, 0, dataLength);
         return cs.getValue();
      }

      return value;
   }

   /** A copy of the valid bytes; null for SQL NULL. */
   @Override
   public Object getObject () throws SQLException {
      if (pendingConversion) convertInput ();
      if (isNull) return null;
      return java.util.Arrays.copyOf (data, dataLength);
   }

   /** A copy of the valid bytes, at most maxSize of them when maxSize is not -1; null for SQL NULL. */
   @Override
   public byte[] getBytes (int maxSize, com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter cc, BaseExceptions e)
      throws SQLException {
      if (pendingConversion) convertInput ();
      if (isNull) return null;
      return java.util.Arrays.copyOf (data, maxSize != -1 && maxSize < dataLength ? maxSize : dataLength);
   }

   /** The bytes as hexadecimal digits, two a byte; null for SQL NULL. */
   @Override
   public String getString (int maxSize, BaseExceptions e) throws SQLException {
      byte[] bytes = getBytes (maxSize, null, e);
      return bytes == null ? null : java.util.HexFormat.of ().formatHex (bytes);
   }
}
