package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Calendar;

/**
 * One parameter of a statement: its name (for named parameters), its JDBC type, its mode (1 in,
 * 2 in/out, 4 out) and its current value.
 */
public class ColumnValue {
    public String name;
    public int sqlType = Types.NULL;
    public int mode = 1;
    private DataValue value;

    public DataValue getDataValue() {
        return value;
    }

    /** The value's kind (DataValue constants); 0 while no value is set. */
    public int getType() {
        return value == null ? 0 : value.getType();
    }

    public boolean isNull() {
        return value == null || value.isNull;
    }

    /** Sets the value; its kind follows the object, or is the given kind for null. */
    public void setValue(int kind, Object object) {
        value = new ObjectValue(object == null ? kind : ValueFactory.kindOf(object), object);
    }

    public void setDataValue(DataValue value) {
        this.value = value;
    }

    public void setString(String v) { setValue(DataValue.STRING, v); }
    public void setBytes(byte[] v) { setValue(DataValue.BYTES, v); }
    public void setByte(byte v) { setValue(DataValue.BYTE, v); }
    public void setShort(short v) { setValue(DataValue.SHORT, v); }
    public void setLong(long v) { setValue(DataValue.LONG, v); }
    public void setFloat(float v) { setValue(DataValue.FLOAT, v); }
    public void setDouble(double v) { setValue(DataValue.DOUBLE, v); }
    public void setBoolean(boolean v) { setValue(DataValue.BOOLEAN, v); }
    public void setBigDecimal(BigDecimal v) { setValue(DataValue.DECIMAL, v); }

    public Object getObject() throws SQLException {
        return isNull() ? null : value.getObject();
    }

    public String getString(int maxLength, BaseExceptions e) throws SQLException { return isNull() ? null : value.getString(maxLength, e); }
    public boolean getBoolean(BaseExceptions e) throws SQLException { return !isNull() && value.getBoolean(e); }
    public int getInt(BaseExceptions e) throws SQLException { return isNull() ? 0 : value.getInt(e); }
    public long getLong(BaseExceptions e) throws SQLException { return isNull() ? 0 : value.getLong(e); }
    public double getDouble(BaseExceptions e) throws SQLException { return isNull() ? 0 : value.getDouble(e); }
    public BigDecimal getBigDecimal(BaseExceptions e) throws SQLException { return isNull() ? null : value.getBigDecimal(e); }
    public byte[] getBytes(int maxLength, BaseExceptions e) throws SQLException { return isNull() ? null : value.getBytes(maxLength, e); }
    public TimeValue getTimeValue(BaseExceptions e) throws SQLException { return isNull() ? null : value.getDateTime(-1, e); }
    public Date getDate(Calendar calendar, BaseExceptions e) throws SQLException { return isNull() ? null : value.getDate(calendar, e); }
    public Time getTime(BaseExceptions e) throws SQLException { return isNull() ? null : value.getTime(-1, e); }
}
