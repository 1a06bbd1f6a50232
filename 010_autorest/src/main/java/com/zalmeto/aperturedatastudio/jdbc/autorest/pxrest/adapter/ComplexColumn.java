package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.CollectionKind;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaGroup;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.NormalizeMode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanSettings;

/**
 * A list, map or structure column of a REST table. A list holds one item field, a map a key and a
 * value field, a structure its named fields; a list also keeps how it is shown in SQL and the
 * array sizes seen when sampling.
 */
public class ComplexColumn extends MetaGroup implements LinkWriter
{
    private NormalizeMode normalization = NormalizeMode.NORMALIZE;
    private int levels;
    private int fixedSize = -1;
    private boolean skipWhenEmpty;
    private int minArrayLength = Integer.MAX_VALUE;
    private int maxArrayLength;
    private int arrayCount;
    private int objectCount;

    /**
     * level is the sampled array size (lists) or the number of nested list levels.
     */
    public ComplexColumn(MetaContainer parent, CollectionKind kind, int level)
    {
        super(parent, kind);
        this.levels = level;
    }

    /**
     * The table the column belongs to.
     */
    public RestTable getOwner()
    {
        return (RestTable) getTopContainer();
    }

    public boolean isAnonymous()
    {
        return name.isEmpty() || "~".equals(name);
    }

    public void applyLabel(String label)
    {
        if (label != null)
        {
            this.label = label;
        }
    }

    public void setSkipWhenEmpty(boolean skipWhenEmpty)
    {
        this.skipWhenEmpty = skipWhenEmpty;
    }

    public void setFixedSize(int fixedSize)
    {
        this.fixedSize = fixedSize;
    }

    public NormalizeMode getNormalization()
    {
        return normalization;
    }

    public void setNormalization(NormalizeMode mode, int levels)
    {
        this.normalization = mode;
        this.levels = levels;
    }

    /**
     * A list can be unwound into one row per item when it is the only list on its way to the
     * table; with nested true, lists inside it do not prevent it.
     */
    public boolean canUnwind(boolean nested)
    {
        if (kind != CollectionKind.LIST)
        {
            return false;
        }
        for (MetaContainer c = getParent(); c != null; c = c.getParent())
        {
            if (c instanceof ComplexColumn && ((ComplexColumn) c).kind == CollectionKind.LIST)
            {
                return false;
            }
        }
        return nested || !hasList(this);
    }

    private static boolean hasList(MetaContainer c)
    {
        for (MetaElement e : c.getFields())
        {
            if (e instanceof ComplexColumn && (((ComplexColumn) e).kind == CollectionKind.LIST || hasList((ComplexColumn) e)))
            {
                return true;
            }
        }
        return false;
    }

    public void setSampleSizes(int minArrayLength, int maxArrayLength, int arrayCount)
    {
        this.minArrayLength = minArrayLength;
        this.maxArrayLength = maxArrayLength;
        this.arrayCount = arrayCount;
    }

    public int getMinArrayLength()
    {
        return minArrayLength;
    }

    public int getMaxArrayLength()
    {
        return maxArrayLength;
    }

    /**
     * The configured fixed size, else the flattened levels.
     */
    public int getArrayLength()
    {
        return fixedSize >= 0 ? fixedSize : levels;
    }

    public int getArrayCount()
    {
        return arrayCount;
    }

    public int getObjectCount()
    {
        return objectCount;
    }

    public MetaElement getChild(int index)
    {
        return getFieldAt(index);
    }

    /**
     * A list as "name[]" holding its item, a map as "name{KeyType}" holding its value, a structure
     * as an object of its fields.
     */
    @Override
    public void writeTo(ObjectNode table, ScanSettings settings)
    {
        ObjectNode inner = table.objectNode();
        String key = name;
        int first = 0;
        if (kind == CollectionKind.LIST)
        {
            key = name + "[]";
        }
        else if (kind == CollectionKind.MAP && !fields.isEmpty())
        {
            key = name + "{" + ((MetaColumn) fields.get(0)).getColumnType().getTypeName() + "}";
            first = 1;
        }
        for (int i = first; i < fields.size(); i++)
        {
            MetaElement e = fields.get(i);
            if (e.getName().isEmpty() && e instanceof ComplexColumn)
            {
                ((ComplexColumn) e).writeFields(inner, settings);
            }
            else
            {
                ((LinkWriter) e).writeTo(inner, settings);
            }
        }
        table.set(key, inner);
    }

    private void writeFields(ObjectNode inner, ScanSettings settings)
    {
        for (MetaElement e : fields)
        {
            ((LinkWriter) e).writeTo(inner, settings);
        }
    }
}
