/*
 * Builds DataValue instances and is shared through the single INSTANCE. Each create method turns a
 * null input into a cached NullData for the given name and otherwise builds the matching value
 * class. Null, true, false and unnamed string values are cached in WeakHashMaps, so repeated
 * requests can return one shared object. createTyped maps a ColumnType plus a raw Java object to a
 * value, fromObject infers the type from the object's class, and createContainer builds the List,
 * Map or UDT containers that ListData uses while rebuilding rows.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntSeconds;

import java.math.BigDecimal;
import java.util.Map;
import java.util.WeakHashMap;

public class ValueFactory {
    public static final ValueFactory INSTANCE = new ValueFactory();
    /**
     * Keyed by name; an object stored here is handed to every later caller asking for the same
     * name, so these values are shared rather than per call.
     */
    private final Map<String, DataValue> nullValues = new WeakHashMap<>();
    /**
     * simpleValues holds the BooleanData used for true, while booleanValues holds the BooleanValue
     * used for false.
     */
    private final Map<String, DataValue> simpleValues = new WeakHashMap<>();
    private final Map<String, DataValue> booleanValues = new WeakHashMap<>();
    /**
     * Keyed by string content rather than by name, because every entry here is unnamed.
     */
    private final Map<String,DataValue> emptyStringValues = new WeakHashMap<>();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private ValueFactory() {
    }

    /**
     * Creates the value on first request and caches it; WeakHashMap accepts a null key, so a null
     * name is cached as well.
     */
    public DataValue getNullValue(String _name) {
        DataValue retval = nullValues.get(_name);
        if (retval == null) {
            retval=new NullData(_name);
            nullValues.put(_name,retval);
        }
        return retval;
    }

    public DataValue createBoolean(String _name, Boolean _value) {
        if (_value == null) {
            return getNullValue(_name);
        }
        // True maps to the BooleanData cached in simpleValues, and false maps to the BooleanValue
        // cached in booleanValues.
        return _value ? getSimpleValue(_name) : getBooleanValue(_name);
    }

    public DataValue getSimpleValue(String _name) {
        DataValue retval = simpleValues.get(_name);
        if (retval == null) {
            retval = new BooleanData(_name);
            simpleValues.put(_name, retval);
        }
        return retval;
    }

    public DataValue getBooleanValue(String _name) {
        DataValue retval = booleanValues.get(_name);
        if (retval == null) {
            retval = new BooleanValue(_name);
            booleanValues.put(_name, retval);
        }
        return retval;
    }

    /**
     * No format check happens here; the text is first parsed when the GuidValue is written.
     */
    public DataValue createGuid(final String _name, final String _hexGuid) {
        if (_hexGuid == null) {
            return getNullValue(_name);
        }
        return new GuidValue(_name, _hexGuid);
    }

    public DataValue createDouble(final String _name, final Double _value) {
        if (_value == null) {
            return getNullValue(_name);
        }
        return new DoubleValue(_name, _value);
    }

    public DataValue createInteger(final String _name, final Integer _value) {
        if (_value == null) {
            return getNullValue(_name);
        }
        return new IntegerValue(_name, _value);
    }

    public DataValue createBigInt(final String _name, final Long _value) {
        if (_value == null) {
            return getNullValue(_name);
        }
        return new BigIntValue(_name, _value);
    }

    public DataValue createDecimal(final String _name, final BigDecimal _value) {
        if (_value == null) {
            return getNullValue(_name);
        }
        return new DecimalValue(_name, _value);
    }

    public DataValue createString(final String _name, final CharSequence _value) {
        if (_value == null) {
            return getNullValue(_name);
        }
        // Empty or null names go through the content cache, so two unnamed strings with equal text
        // become the same object.
        if (_name==null||_name.isEmpty()){
            return createUnnamedString(_value);
        }
        return new VarCharValue(_name, _value.toString());
    }

    public DataValue createUnnamedString(final CharSequence _value) {
        if (_value == null) {
            return getNullValue("");
        }
        String value=_value.toString();
        DataValue retval=emptyStringValues.get(value);
        if (retval==null){
            // new String(value) gives the stored value a String object distinct from the map key.
            retval=new VarCharValue("",new String(value));
            emptyStringValues.put(value,retval);
        }
        return retval;
    }

    public DataValue createBinary(final String _name, final BinaryValue _value) {
        if (_value == null) {
            return getNullValue(_name);
        }
        return new RawData(_name, _value);
    }

    public DataValue createRaw(final String _name, final CharSequence _value) {
        if (_value == null) {
            return getNullValue(_name);
        }
        return new RawValue(_name, _value.toString());
    }

    public DataValue createTyped(final String _name, final ColumnType _type, final Object _data) {
        // Null data yields Null whatever the type, and Boolean with true yields Simple. So
        // (Boolean, true) returns the cached BooleanData and (Boolean, false) returns the cached
        // BooleanValue. If Boolean-typed data is not a Boolean, the cast throws
        // ClassCastException.
        ColumnType dtype = _data == null ? ColumnType.Null : ((_type == ColumnType.Boolean && (boolean) _data) ? ColumnType.Simple : _type);

        switch (dtype) {
            case Boolean:
                return booleanValues.computeIfAbsent(_name, _missing ->  new BooleanValue(_name));
            case Simple:
                return simpleValues.computeIfAbsent(_name, _missing -> new BooleanData(_name));
            case GUID:
                // Each cast assumes the Java class that matches the column type; a mismatch throws
                // ClassCastException.
                return new GuidValue(_name, (String) _data);
            case Timestamp:
                return new TimestampData(_name, (LongSeconds) _data);
            case Date:
                return new DateValue(_name, (LongSeconds) _data);
            case Time:
                return new TimeValue(_name, (IntSeconds) _data);
            // These three types share IntegerValue, which narrows its input through
            // Number.intValue.
            case Integer:
            case SmallInt:
            case TinyInt:
                return new IntegerValue(_name, (Number) _data);
            case BigInt:
                return new BigIntValue(_name, (Long) _data);
            case Position:
                return new PositionField(_name, (Integer) _data);
            case Hierarchy:
                return new HierarchyValue(_name, (String) _data);
            case VarChar:
                return new VarCharValue(_name, (String) _data);
            case NVarChar:
            case LongVarChar:
            case VarCharIgnoreCase:
            case Char:
            case Clob:
                // Text types without their own class keep their exact ColumnType inside a
                // TypedValue.
                return new TypedValue<>(_name, dtype, (String) _data);
            case TimestampWithTimeZone:
                return new TypedValue<>(_name, dtype, (LongSeconds) _data);
            case TimeWithTimeZone:
                return new TypedValue<>(_name, dtype, (IntSeconds) _data);
            case VarBinary:
            case Binary:
            case LongVarBinary:
            case Bit:
            case Blob:
                return new BytesData(_name, dtype, (BinaryValue) _data);
            case Numeric:
            case Decimal:
                return new DecimalValue(_name, (BigDecimal) _data);
            case Double:
            case Float:
            case Real:
                return new DoubleValue(_name, (Double) _data);
            case Null:
                return nullValues.computeIfAbsent(_name,__missing->new NullData(_name));
        }
        // Types with no case above, such as List, Map and UDT, reach this throw.
        throw new RuntimeException("Cannot force value " + dtype + " into a primitive type");

    }

    /**
     * The checks run in this order and the first matching class wins. Classes not listed, such as
     * Short or Float, fall through to toString and become unnamed strings, so a Short of 5 becomes
     * "5".
     */
    public DataValue fromObject(Object data) {
        if (data == null) {
            return INSTANCE.getNullValue("");
        }
        if (data instanceof String) {
            return INSTANCE.createString("", (String) data);
        }
        if (data instanceof Integer) {
            return INSTANCE.createInteger("", (Integer) data);
        }
        if (data instanceof Boolean) {
            return INSTANCE.createBoolean("", (Boolean) data);
        }
        if (data instanceof BigDecimal) {
            return INSTANCE.createDecimal("", (BigDecimal) data);
        }
        if (data instanceof Double) {
            return INSTANCE.createDouble("", (Double) data);
        }
        if (data instanceof Long) {
            return INSTANCE.createBigInt("", (Long) data);
        }
        // A LongSeconds is always treated as Timestamp, never Date.
        if (data instanceof LongSeconds) {
            return INSTANCE.createTyped("",ColumnType.Timestamp,data);
        }
        if (data instanceof IntSeconds) {
            return INSTANCE.createTyped("",ColumnType.Time,data);
        }
        if (data instanceof BinaryValue) {
            return INSTANCE.createTyped("",ColumnType.VarBinary,data);
        }
        // A DataValue passed in is returned unchanged and keeps its own name.
        if (data instanceof DataValue) {
            return (DataValue) data;
        }
        return INSTANCE.createString("", data.toString());
    }

    /**
     * Containers take the entry's stringValue as their name. Any other entry type trips the
     * assert, and with assertions disabled the method returns null.
     */
    public DataValue createContainer(MetaPath.MetaEntry _root) {
        DataValue retval = null;
        switch (_root.type) {
            case List:
                retval = new ListData(_root.stringValue);
                break;
            case Map:
                retval = new MapData(_root.stringValue);
                break;
            case UDT:
                retval = new UdtValue(_root.stringValue);
                break;
            default:
                assert false;
        }
        return retval;
    }

}
