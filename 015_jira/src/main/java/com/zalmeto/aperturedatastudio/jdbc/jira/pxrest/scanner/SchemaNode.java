package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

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
    private int objects, arrays, nulls, booleans, strings, numbers;
    private int minArrayLength = Integer.MAX_VALUE, maxArrayLength;
    private boolean chunked;
    private int maxLength, maxPrecision, maxScale;
    private boolean integral = true;
    /** The kind all strings so far fit (Date, Timestamp or VarChar), null before the first. */
    private DataType stringType;

    public SchemaNode(String name, ScannerConfig settings)
    {
        this.name = name;
        this.settings = settings;
    }

    public String getName()
    {
        return name;
    }

    public ScannerConfig getScanSettings()
    {
        return settings;
    }

    /** An empty object. */
    public void recordObject()
    {
        objects++;
    }

    /** A key of an object at this node. */
    public void addMapKey(String key)
    {
        if (children.isEmpty())
        {
            objects++;
        }
        children.putIfAbsent(key, null);
    }

    /** The value scanned for key, merged into what earlier objects had there. */
    public void mergeMapValue(String key, SchemaNode value)
    {
        SchemaNode old = children.get(key);
        if (old == null)
        {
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
