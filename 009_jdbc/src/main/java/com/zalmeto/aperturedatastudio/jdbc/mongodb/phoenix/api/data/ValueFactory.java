/*
 * Creates this package's Value objects through the single INSTANCE, since the constructor is
 * private. nullValue, simpleValue, booleanValue and ofText hand out cached instances, one per name
 * or text. The other methods reuse these for null, boolean and nameless string inputs, and every
 * other value is a new object on each call. forceValue chooses a class from a DataType, fromObject
 * from a Java class, and forMetadata builds empty List, Map or UDT containers for path entries.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath.MetaEntry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.IntValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.LongValue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ValueFactory {
    public static final ValueFactory INSTANCE = new ValueFactory();
    /**
     * NullValue instances keyed by name; the WeakHashMap lets an entry go once its key string is
     * no longer referenced elsewhere.
     */
    private final Map<String, Value> nullCache = Collections.synchronizedMap(new WeakHashMap<String, Value>());
    /**
     * Filled by simpleValue and by the Simple case of forceValue, so both hand out the same
     * TrueValue for a name.
     */
    private final Map<String, Value> simpleCache = Collections.synchronizedMap(new WeakHashMap<String, Value>());
    /**
     * FalseValue instances per name, shared by booleanValue and the Boolean case of forceValue.
     */
    private final Map<String, Value> booleanCache = Collections.synchronizedMap(new WeakHashMap<String, Value>());
    /**
     * StringValues with an empty name, keyed by their text rather than by a name; only ofText
     * fills it.
     */
    private final Map<String, Value> emptyStringCache = Collections.synchronizedMap(new WeakHashMap<String, Value>());

    private ValueFactory() {
    }

    /**
     * Gives a cached value its own copy of the name, equal to the map key but not the same object,
     * so the value does not hold its weak key strongly and pin the entry in memory.
     */
    private static String detached(String s) {
        return s == null ? null : new String(s);
    }

    public Value nullValue(String name) {
        // Does a get followed by a put, so a name maps to one shared NullValue while its entry
        // lives. A null name also works, because WeakHashMap accepts a null key and detached
        // passes null through.
        Value val = nullCache.get(name);
        if (val == null) {
            val = new NullValue(detached(name));
            nullCache.put(name, val);
        }

        return val;
    }

    /**
     * True maps to the cached TrueValue from simpleValue, and false to the cached
     * FalseValue. A null Boolean gives the cached null value for the name.
     */
    public Value ofBoolean(String name, Boolean value) {
        if (value != null) {
            return value ? simpleValue(name) : booleanValue(name);
        } else {
            return nullValue(name);
        }
    }

    /**
     * The "Simple" cache holds TrueValue instances, which are what ofBoolean and forceValue
     * return for true.
     */
    public Value simpleValue(String name) {
        Value val = simpleCache.get(name);
        if (val == null) {
            val = new TrueValue(detached(name));
            simpleCache.put(name, val);
        }

        return val;
    }

    public Value booleanValue(String name) {
        Value val = booleanCache.get(name);
        if (val == null) {
            val = new FalseValue(detached(name));
            booleanCache.put(name, val);
        }

        return val;
    }

    /**
     * This method and the of methods below follow one rule: non-null input gives a new, uncached
     * value with that name, and null gives the cached nullValue.
     */
    public Value ofGuid(String name, String value) {
        if (value != null) {
            return new GuidValue(name, value);
        } else {
            return nullValue(name);
        }
    }

    public Value ofDouble(String name, Double value) {
        if (value != null) {
            return new DoubleValue(name, value);
        } else {
            return nullValue(name);
        }
    }

    public Value ofInteger(String name, Integer value) {
        if (value != null) {
            return new IntegerValue(name, value);
        } else {
            return nullValue(name);
        }
    }

    public Value ofBigInt(String name, Long value) {
        if (value != null) {
            return new BigIntValue(name, value);
        } else {
            return nullValue(name);
        }
    }

    public Value ofDecimal(String name, BigDecimal value) {
        if (value != null) {
            return new DecimalValue(name, value);
        } else {
            return nullValue(name);
        }
    }

    public Value ofVarChar(String name, CharSequence value) {
        if (value == null) {
            return nullValue(name);
        }
        // Nameless strings go to the text cache: ofVarChar("", "abc") twice returns the same
        // instance, while ofVarChar("city", "abc") builds a new StringValue each call. A null name
        // also ends up named "".
        if (name == null || name.isEmpty()) {
            return ofText(value);
        } else {
            return new StringValue(name, value.toString());
        }
    }

    public Value ofText(CharSequence value) {
        if (value != null) {
            // The text is the cache key, and a fresh copy goes into the value for the same
            // weak-key reason as detached.
            String txt = value.toString();
            Value val = emptyStringCache.get(txt);
            if (val == null) {
                val = new StringValue("", new String(txt));
                emptyStringCache.put(txt, val);
            }
            return val;
        } else {
            return nullValue("");
        }
    }

    public Value ofBinary(String name, BinaryValue value) {
        if (value != null) {
            return new RawDataValue(name, value);
        } else {
            return nullValue(name);
        }
    }

    public Value ofJson(String name, CharSequence value) {
        if (value != null) {
            return new JsonValue(name, value.toString());
        } else {
            return nullValue(name);
        }
    }

    /**
     * Picks the Value class from type and casts value to what that class takes, so value's Java
     * class must match the type. For example, BigInt needs a Long and Date a LongValue; a mismatch
     * throws ClassCastException.
     */
    public Value forceValue(String name, DataType type, Object value) {
        if (value == null) {
            type = DataType.Null;
        } else if (type == DataType.Boolean && (boolean) (Boolean) value) {
            type = DataType.Simple;
        }

        Value ret;
        switch (type) {
            case Double:
            case Float:
            case Real:
                ret = new DoubleValue(name, (Double) value);
                break;
            case Time: {
                ret = new TimeValue(name, (IntValue) value);
                break;
            }
            case Integer:
            case SmallInt:
            case TinyInt: {
                ret = new IntegerValue(name, (Number) value);
                break;
            }
            case BigInt: {
                ret = new BigIntValue(name, (Long) value);
                break;
            }
            case Position:
                ret = new PositionNode(name, (Integer) value);
                break;
            case Date:
                ret = new DateValue(name, (LongValue) value);
                break;
            case Timestamp:
                ret = new TimestampValue(name, (LongValue) value);
                break;
            case Hierarchy:
                ret = new HierarchyValue(name, (String) value);
                break;
            case Boolean:
                // These three cases share their caches with booleanValue, nullValue and
                // simpleValue, so either route yields the same instance for a name.
                ret = booleanCache.computeIfAbsent(name, key -> new FalseValue(detached(name)));
                break;
            case Null:
                ret = nullCache.computeIfAbsent(name, key -> new NullValue(detached(name)));
                break;
            case Simple:
                ret = simpleCache.computeIfAbsent(name, key -> new TrueValue(detached(name)));
                break;
            case VarChar:
                ret = new StringValue(name, (String) value);
                break;
            case Char:
            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarCharIgnoreCase:
                ret = new TypedValue<>(name, type, (String) value);
                break;
            case GUID:
                ret = new GuidValue(name, (String) value);
                break;
            case Binary:
            case Bit:
            case Blob:
            case LongVarBinary:
            case VarBinary:
                ret = new BytesValue(name, type, (BinaryValue) value);
                break;
            case TimestampWithTimeZone:
                ret = new TypedValue<>(name, type, (LongValue) value);
                break;
            case TimeWithTimeZone:
                ret = new TypedValue<>(name, type, (IntValue) value);
                break;
            case Decimal:
            case Numeric:
                ret = new DecimalValue(name, (BigDecimal) value);
                break;
            // Types not listed above, such as List, Map or UDT, have no scalar form and end here
            // with a RuntimeException.
            default:
                throw new RuntimeException("Cannot force value " + type + " into a primitive type");
        }

        return ret;
    }

    /**
     * Chooses a factory method from value's runtime class, checked in order, always with an empty
     * name. A LongValue becomes a Timestamp, an IntValue a Time, and a BinaryValue VarBinary. An
     * existing Value is returned as is, and any other object becomes a string through toString.
     */
    public Value fromObject(Object value) {
        if (value == null) {
            return ValueFactory.INSTANCE.nullValue("");
        } else if (value instanceof String) {
            return ValueFactory.INSTANCE.ofVarChar("", (String)value);
        } else if (value instanceof Integer) {
            return ValueFactory.INSTANCE.ofInteger("", (Integer)value);
        } else if (value instanceof Boolean) {
            return ValueFactory.INSTANCE.ofBoolean("", (Boolean)value);
        } else if (value instanceof BigDecimal) {
            return ValueFactory.INSTANCE.ofDecimal("", (BigDecimal)value);
        } else if (value instanceof Double) {
            return ValueFactory.INSTANCE.ofDouble("", (Double)value);
        } else if (value instanceof Long) {
            return ValueFactory.INSTANCE.ofBigInt("", (Long)value);
        } else if (value instanceof LongValue) {
            return ValueFactory.INSTANCE.forceValue("", DataType.Timestamp, value);
        } else if (value instanceof IntValue) {
            return ValueFactory.INSTANCE.forceValue("", DataType.Time, value);
        } else if (value instanceof BinaryValue) {
            return ValueFactory.INSTANCE.forceValue("", DataType.VarBinary, value);
        } else if (value instanceof Value) {
            return (Value)value;
        } else {
            return ValueFactory.INSTANCE.ofVarChar("", value.toString());
        }
    }

    /**
     * Builds an empty container named after a List, Map or UDT path entry; ListValue.setValueAt
     * uses it to create levels of the hierarchy that do not exist yet.
     */
    public Value forMetadata(MetaEntry entry) {
        Value ret = null;
        switch (entry.type) {
            case List:
                ret = new ListValue(entry.name);
                break;
            case Map:
                ret = new MapNode(entry.name);
                break;
            case UDT:
                ret = new UdtValue(entry.name);
                break;
            default:
                // Any other type returns null; the assert throws only when assertions are enabled
                // with -ea.
                assert false;
                break;
        }

        return ret;
    }
}
