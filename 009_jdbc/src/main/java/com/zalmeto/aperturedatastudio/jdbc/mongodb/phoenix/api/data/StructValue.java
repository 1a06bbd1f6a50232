/*
 * Holds named child values in insertion order and renders them as a JSON object whose members
 * write their own keys. Lookups use the exact key, or a regular expression when the key starts
 * with '~'. Writers add or replace entries under each value's own name, and putOrRemoveField drops
 * the entry when given a NullValue. copyAsMap produces a MapNode that holds the same child
 * objects.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StructValue extends Value implements Iterable<Map.Entry<String, Value>> {

    /**
     * Keyed by each value's name. LinkedHashMap keeps insertion order, which the JSON output and
     * positional access in subclasses rely on; replacing an existing key keeps its position.
     */
    protected LinkedHashMap<String, Value> fields;

    StructValue(String name) {
        super(name);
        fields = new LinkedHashMap<>();
    }

    StructValue(String name, int sizeHint) {
        super(name);
        fields = new LinkedHashMap<>(sizeHint);
    }

    @Override
    public int size() {
        return fields.size();
    }

    @Override
    public Iterator<Map.Entry<String, Value>> iterator() {
        return fields.entrySet().iterator();
    }

    public String[] getFieldNames() {
        Set<String> names = fields.keySet();
        return names.toArray(new String[names.size()]);
    }

    public Value[] getFieldValues() {
        Collection<Value> values = fields.values();
        return values.toArray(new Value[values.size()]);
    }

    public Value getField(String key) {
        Value value = null;
        // A lone "~" is looked up as a literal key. Example: "~ad.*" finds a field named like
        // "address".
        if (key.startsWith("~") && key.length() != 1) { 
            value = findField(key.substring(1));
        } else {
            value = fields.get(key);
        }
        return value;    
    }

    /**
     * Compiles key as a regular expression on every call and returns the first non-null value, in
     * insertion order, whose whole name matches. An invalid pattern throws PatternSyntaxException.
     */
    public Value findField(String key) {
        Pattern p = Pattern.compile(key);
        Collection<Value> vs = fields.values();
        for (Value v : vs) {
            if (v != null) {
                Matcher m = p.matcher(v._name);
                if (m.matches()) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * NullValue removes the key, so a null never stays in the struct or its JSON.
     */
    public void putOrRemoveField(Value value) {
        if (value instanceof NullValue) {
            fields.remove(value._name);
        } else {
            fields.put(value._name, value);
        }
    }

    public void addField(Value value) {
        fields.put(value._name, value);
    }

    public void addFieldIfPresent(Value value) {
        if (value != null) {
            fields.put(value._name, value);
        }
    }

    @Override
    public StringBuilder appendJson(StringBuilder sb, boolean appendKey) {
        if (appendKey) {
            appendKey(sb);
        }
        sb.append('{');
        boolean first = true;
        Collection<Value> values = fields.values();
        for (Value val : values) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            if (val == null) {
                sb.append("null");
            } else {
                val.appendJson(sb, true);
            }
        }
        sb.append('}');
        return sb;
    }

    public MapNode copyAsMap() {
        MapNode newMap = new MapNode(_name);
        Collection<Value> vs = fields.values();
        for (Value v : vs) {
            // Puts the same Value objects into the map rather than copies, so a change to a child
            // shows in both.
            newMap.entries.put(v._name, v);
        }
        return newMap;
    }

    public void removeField(String name) {
        fields.remove(name);
    }
}
