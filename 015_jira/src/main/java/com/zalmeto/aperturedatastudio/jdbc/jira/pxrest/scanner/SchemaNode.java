package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * What a scan saw at one place of the sampled JSON: how often each kind of value occurred, the
 * keys of objects (as child nodes), the element of arrays and their lengths, and the largest
 * string and number. Nodes for the same key are merged.
 */
public class SchemaNode
{
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?([+-]\\d{2}:?\\d{2}|Z)?");

    private final String name;
    private final ScannerConfig settings;
    private final Map<String, SchemaNode> children = new LinkedHashMap<>();
    private SchemaNode element;
    /** The object node this one is a key of, or null. */
    private SchemaNode parent;
    private int objects, arrays, nulls, booleans, strings, numbers;
    private int minArrayLength = Integer.MAX_VALUE, maxArrayLength;
    private boolean chunked;
    private int maxLength, maxPrecision, maxScale;
    private int minLength = Integer.MAX_VALUE;
    /** For a field taken from the request: the parameter's name as sent, and its sample value. */
    private String source, value;
    /** A field taken from the request rather than seen in the response. */
    private boolean virtual;
    /** A path parameter, which every request must give. */
    private boolean required;
    private DataType type;
    private boolean integral = true;
    /** The kind all strings so far fit (Date, Timestamp or VarChar), null before the first. */
    private DataType stringType;

    public SchemaNode(String name, ScannerConfig settings)
    {
        this.name = name;
        this.settings = settings;
    }

    /** The root node for re-sampling a table; the loader merges what it sees into the table's fields. */
    public SchemaNode(QueryMetadata table, ScannerConfig settings)
    {
        this(table.getName(), settings);
    }

    public String getName()
    {
        return name;
    }

    public ScannerConfig getScanSettings()
    {
        return settings;
    }

    /** An object, empty or not, at its opening brace. */
    public void recordObject()
    {
        objects++;
    }

    /** A key of an object at this node. */
    public void addMapKey(String key)
    {
        children.putIfAbsent(key, null);
    }

    /** The value scanned for key, merged into what earlier objects had there. */
    public void mergeMapValue(String key, SchemaNode value)
    {
        SchemaNode old = children.get(key);
        if (old == null)
        {
            value.parent = this;
            children.put(key, value);
        }
        else
        {
            old.merge(value);
        }
    }

    /** The object went on after its closing brace. */
    public void markChunked()
    {
        chunked = true;
    }

    public boolean isChunked()
    {
        return chunked;
    }

    public void recordArray(int length)
    {
        arrays++;
        minArrayLength = Math.min(minArrayLength, length);
        maxArrayLength = Math.max(maxArrayLength, length);
    }

    /** The node of this array's elements; null while none was seen unless create. */
    public SchemaNode getOrCreateElement(boolean create)
    {
        if (element == null && create)
        {
            element = new SchemaNode(name, settings);
        }
        return element;
    }

    public void recordBoolean()
    {
        booleans++;
    }

    public void recordNull()
    {
        nulls++;
    }

    public void inferString(String s)
    {
        strings++;
        maxLength = Math.max(maxLength, s.length());
        minLength = Math.min(minLength, s.length());
        DataType t = DATE.matcher(s).matches() ? DataType.Date : TIMESTAMP.matcher(s).matches() ? DataType.Timestamp : DataType.VarChar;
        stringType = stringType == null || stringType == t ? t : DataType.VarChar;
    }

    /** A number as written: its digits give the precision, those after the point the scale. */
    public void inferLiteral(String number)
    {
        numbers++;
        String mantissa = number.split("[eE]")[0].replace("-", "");
        int point = mantissa.indexOf('.');
        integral &= point < 0 && mantissa.length() == number.replace("-", "").length();
        maxPrecision = Math.max(maxPrecision, mantissa.length() - (point < 0 ? 0 : 1));
        maxScale = Math.max(maxScale, point < 0 ? 0 : mantissa.length() - point - 1);
    }

    public boolean isObject()
    {
        return objects > 0;
    }

    public boolean isArray()
    {
        return arrays > 0;
    }

    public SchemaNode getChild(String key)
    {
        return children.get(key);
    }

    public Collection<SchemaNode> getChildren()
    {
        return children.values();
    }

    public boolean hasSingleChild()
    {
        return children.size() == 1;
    }

    public SchemaNode getSingleChild()
    {
        return hasSingleChild() ? children.values().iterator().next() : null;
    }

    /** A child node for key, created empty when the scan had none. */
    public SchemaNode addChild(String key)
    {
        SchemaNode child = children.get(key);
        if (child == null)
        {
            child = new SchemaNode(key, settings);
            children.put(key, child);
        }
        return child;
    }

    /**
     * A field taken from the request (a query, body or path parameter): rawName as sent, value as
     * its sample, typed as the given JSON kind. Path parameters are required.
     */
    public void addField(String name, String rawName, String value, JsonNodeType kind, boolean pathParam)
    {
        SchemaNode field = addChild(name);
        switch (kind)
        {
            case NUMBER:
                field.inferLiteral(value);
                break;
            case BOOLEAN:
                field.recordBoolean();
                break;
            default:
                field.inferString(value);
        }
        field.source = rawName;
        field.value = value;
        field.virtual = true;
        field.required = pathParam;
        field.type = null;
    }

    /**
     * The type the samples fit: List for arrays, UDT for objects, the string kind for text (VarChar
     * when text was mixed with other scalars), Boolean, Integer, BigInt or Decimal for numbers as
     * their digits allow, and Null when only nulls were seen.
     */
    public DataType finalizeType()
    {
        if (arrays > 0)
        {
            type = DataType.List;
        }
        else if (objects > 0)
        {
            type = DataType.UDT;
        }
        else if (strings > 0)
        {
            type = numbers + booleans > 0 ? DataType.VarChar : stringType;
        }
        else if (numbers > 0)
        {
            type = booleans > 0 ? DataType.VarChar : !integral ? DataType.Decimal
                    : maxPrecision <= 9 ? DataType.Integer : maxPrecision <= 18 ? DataType.BigInt : DataType.Decimal;
        }
        else
        {
            type = booleans > 0 ? DataType.Boolean : DataType.Null;
        }
        return type;
    }

    public DataType getType()
    {
        return type == null ? finalizeType() : type;
    }

    public boolean isMap()
    {
        return getType() == DataType.Map;
    }

    public boolean isScalar()
    {
        return !isObject() && !isArray();
    }

    /** The node of a map's keys; the scan records objects by their keys, so a map has none here. */
    public SchemaNode getKeyNode()
    {
        return isMap() ? getSingleChild() : null;
    }

    /** The node of this array's elements, as getOrCreateElement. */
    public SchemaNode getFirstItem(boolean create)
    {
        return getOrCreateElement(create);
    }

    public int getMinItems()
    {
        return arrays == 0 ? 0 : minArrayLength;
    }

    public int getMaxItems()
    {
        return maxArrayLength;
    }

    /** How many values were seen here, nulls included. */
    public int getSampleCount()
    {
        return objects + arrays + nulls + booleans + strings + numbers;
    }

    /** Nullable when a null was seen, or when the key was missing from some of its parent's objects. */
    public boolean isNullable()
    {
        return !required && (nulls > 0 || virtual || parent != null && getSampleCount() < parent.objects);
    }

    /** Request parameters are read-only; values seen in the response can be written back. */
    public boolean isUpdatable()
    {
        return !virtual;
    }

    /** Digits of numbers, length of text, 1 for booleans. */
    public int getPrecision()
    {
        DataType t = getType();
        return t == DataType.Boolean ? 1 : numbers > 0 && strings == 0 ? maxPrecision : maxLength;
    }

    public int getScale()
    {
        return strings == 0 ? maxScale : 0;
    }

    /** The length of the longest text sample. */
    public int getSampleLength()
    {
        return maxLength;
    }

    /** True when the text samples differ in length. */
    public boolean isVarying()
    {
        return strings > 0 && minLength != maxLength;
    }

    public String getSource()
    {
        return source;
    }

    public boolean isVirtual()
    {
        return virtual;
    }

    public String getValue()
    {
        return value;
    }

    private void merge(SchemaNode o)
    {
        objects += o.objects;
        arrays += o.arrays;
        nulls += o.nulls;
        booleans += o.booleans;
        strings += o.strings;
        numbers += o.numbers;
        minArrayLength = Math.min(minArrayLength, o.minArrayLength);
        maxArrayLength = Math.max(maxArrayLength, o.maxArrayLength);
        chunked |= o.chunked;
        maxLength = Math.max(maxLength, o.maxLength);
        minLength = Math.min(minLength, o.minLength);
        maxPrecision = Math.max(maxPrecision, o.maxPrecision);
        maxScale = Math.max(maxScale, o.maxScale);
        integral &= o.integral;
        stringType = stringType == null || stringType == o.stringType ? o.stringType : o.stringType == null ? stringType : DataType.VarChar;
        for (Map.Entry<String, SchemaNode> e : o.children.entrySet())
        {
            if (e.getValue() == null)
            {
                children.putIfAbsent(e.getKey(), null);
            }
            else
            {
                mergeMapValue(e.getKey(), e.getValue());
            }
        }
        if (o.element != null)
        {
            if (element == null)
            {
                element = o.element;
            }
            else
            {
                element.merge(o.element);
            }
        }
    }
}
