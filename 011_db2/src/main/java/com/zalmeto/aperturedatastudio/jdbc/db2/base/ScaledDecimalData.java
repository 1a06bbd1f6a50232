/*
 * Holds a decimal as a ScaledNumber, an unscaled value with a scale, under type code 21 and
 * converts it to BigDecimal, primitive numbers, boolean and string on read. Values arrive through
 * setDecimal, setObject, deferred convertInput, populate from another ScaledDecimalData or from
 * any other BaseData via its getDecimalValue, and read. write and read share one layout: a null
 * flag, then the unscaled long and the int scale. copy rebuilds a separate ScaledNumber from those
 * two parts.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ScaledNumber;

public class ScaledDecimalData
  extends BaseData
{
  private static String footprint = "$Revision$";
  /**
   * Shared by reference after setDecimal, setObject, convertInput and populate; only copy builds a
   * new instance.
   */
  private ScaledNumber decimalValue;
  
  public ScaledDecimalData()
  {
    this.type = 21;
  }
  
  @Override
  public void populate(BaseData baseData)
    throws SQLException
  {
    super.populate(baseData);
    if (!this.isNull) {
      if ((baseData instanceof ScaledDecimalData)) {
        this.decimalValue = ((ScaledDecimalData)baseData).decimalValue;
      } else {
        // Any other kind of data is converted through its getDecimalValue, which needs
        // this.connection to be set.
        this.decimalValue = baseData.getDecimalValue(this.connection.exceptions);
      }
    }
    this.type = 21;
  }
  
  @Override
  protected void convertInput()
    throws SQLException
  {
    ScaledNumber scaledNumber = (ScaledNumber)this.pendingObjects[0];
    if (scaledNumber == null)
    {
      // On null the previous decimalValue is left in place, and isNull hides it.
      this.isNull = true;
    }
    else
    {
      this.isNull = false;
      this.decimalValue = scaledNumber;
    }
  }
  
  @Override
  public void setNull(int typeProspective)
    throws SQLException
  {
    if (isTypeSupported(typeProspective))
    {
      this.isNull = true;
      this.type = typeProspective;
      this.decimalValue = null;
      
      this.pendingConversion = false;
      this.pendingObjects = null;
    }
    else
    {
      throw new SQLException("It is a development-time error to specify this type to '" + "setNull" + "' on this BaseData object.", "HY000");
    }
  }
  
  @Override
  public void clearValue()
  {
    this.isNull = true;
    this.decimalValue = null;
    
    this.pendingConversion = false;
    this.pendingObjects = null;
  }
  
  @Override
  public void setDecimal(ScaledNumber scaledNumber)
    throws SQLException
  {
    this.type = 21;
    
    this.pendingConversion = false;
    this.pendingObjects = null;
    if (scaledNumber == null)
    {
      this.isNull = true;
      this.decimalValue = null;
    }
    else
    {
      this.isNull = false;
      this.decimalValue = scaledNumber;
    }
  }
  
  @Override
  public void setObject(int typeProspective, Object o)
    throws SQLException
  {
    if (o == null) {
      this.isNull = true;
    } else {
      this.decimalValue = ((ScaledNumber)o);
      this.isNull = false;
    }
    // The type is always reset to 21, whatever typeProspective holds.
    this.type = 21;
    
    this.pendingConversion = false;
    this.pendingObjects = null;
  }
  
  @Override
  public Object getObject()
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return this.decimalValue;
  }
  
  @Override
  public BigDecimal getBigDecimal(BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // BigInteger reads the bytes as a big-endian two's-complement unscaled value, so bytes 0x30
      // 0x39 are 12345, and with scale 2 this gives 123.45.
      BigInteger bigInteger = new BigInteger(this.decimalValue.toByteArray());
      
      return new BigDecimal(bigInteger, this.decimalValue.getScale());
    }
    catch (Exception exception)
    {
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public boolean getBoolean(BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return false;
    }
    // Any nonzero value, including a fraction such as 0.01, gives true, and null gives false.
    return this.decimalValue.doubleValue() != 0.0D;
  }
  
  @Override
  public byte getByte(BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return 0;
    }
    // Narrowing keeps only the low eight bits, so 300 becomes 44.
    return (byte)(int)this.decimalValue.longValue();
  }
  
  @Override
  public short getShort(BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return 0;
    }
    // Narrowing keeps only the low sixteen bits, so 70000 becomes 4464.
    return (short)(int)this.decimalValue.longValue();
  }
  
  @Override
  public int getInt(BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return 0;
    }
    return (int)this.decimalValue.longValue();
  }
  
  @Override
  public long getLong(BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return 0L;
    }
    return this.decimalValue.longValue();
  }
  
  @Override
  public float getFloat(BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return 0.0F;
    }
    return (float)this.decimalValue.doubleValue();
  }
  
  @Override
  public double getDouble(BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return 0.0D;
    }
    return this.decimalValue.doubleValue();
  }
  
  @Override
  public String getString(int charLimit, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return this.decimalValue.toString();
  }
  
  @Override
  public ScaledNumber getDecimalValue(BaseExceptions exceptions)
    throws SQLException
  {
    // There is no null check here; the field itself is returned as it stands.
    return this.decimalValue;
  }
  
  @Override
  public void write(ProtocolWriter dataOutput)
    throws SQLException
  {
    // The order is null flag, unscaled long, then scale int; read reads them in the same
    // order.
    dataOutput.writeBoolean(this.isNull);
    if (!this.isNull)
    {
      // The unscaled value goes out as a long, matching the ScaledNumber(long, int) constructor
      // that read uses.
      dataOutput.writeLong(this.decimalValue.getUnscaledValue());
      
      dataOutput.writeInt(this.decimalValue.getScale());
    }
  }
  
  @Override
  public void read(ProtocolReader dataInput)
    throws SQLException
  {
    this.isNull = dataInput.readBoolean();
    if (!this.isNull)
    {
      long longValue = dataInput.readLong();
      
      int intValue = dataInput.readInt();
      
      this.decimalValue = new ScaledNumber(longValue, intValue);
    }
    else
    {
      this.decimalValue = null;
    }
    this.pendingConversion = false;
    this.pendingObjects = null;
  }
  
  @Override
  public BaseData copy()
    throws SQLException
  {
    ScaledDecimalData copy = new ScaledDecimalData();
    copy.isNull = this.isNull;
    copy.type = this.type;
    if (!this.isNull) {
      // A new ScaledNumber keeps the copy independent of this object; a null copy keeps
      // decimalValue null, and pending state is not carried over.
      copy.decimalValue = new ScaledNumber(this.decimalValue.getUnscaledValue(), this.decimalValue.getScale());
    }
    return copy;
  }
}
