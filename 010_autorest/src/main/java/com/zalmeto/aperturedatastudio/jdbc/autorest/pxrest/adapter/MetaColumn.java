package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.types.SqlTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.TypeSpec;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A scalar column of a REST table: its type, length and scale, key flags, default or computed
 * value, and the request parameter ("query") and filters it is sent with.
 */
public class MetaColumn extends NativeColumn implements LinkWriter
{
    private DataType type;
    private Integer declaredScale;
    private Object defaultValue;
    private String valueExpression;
    private String valueText;
    private String query;
    private boolean filtered;
    private final Map<String, String> filters = new LinkedHashMap<>();

    /**
     * A column of the given type, named later with setName.
     */
    public MetaColumn(MetaContainer parent, String typeName)
    {
        super(parent);
        this.type = lookup(typeName);
    }

    public MetaColumn(MetaContainer parent, String name, String typeName, long length, int scale, JsonNode value, LinkedList<PendingItem> pending)
    {
        this(parent, typeName);
        setName(name);
        if (length > 0)
        {
            this.length = (int) length;
        }
        this.declaredScale = scale > 0 ? scale : null;
        PendingItem.register(pending, this, value, null);
    }

    public MetaColumn(MetaContainer parent, String name, String typeName, JsonNode value, LinkedList<PendingItem> pending, TypeSpec spec)
    {
        this(parent, typeName);
        setName(name);
        if (spec.hasFixedLength)
        {
            this.length = (int) spec.fixedLength;
        }
        if (spec.defaultValue != null && spec.defaultValue.endsWith(")"))
        {
            this.valueExpression = spec.defaultValue;
        }
        PendingItem.register(pending, this, value, spec);
    }

    private static DataType lookup(String typeName)
    {
        for (DataType t : DataType.values())
        {
            if (t.name().equalsIgnoreCase(typeName))
            {
                return t;
            }
        }
        return DataType.VarChar;
    }

    public SqlTypeInfo getColumnType()
    {
        return SqlTypeInfo.forDataType(type);
    }

    public void setType(String typeName, int length, int scale)
    {
        this.type = lookup(typeName);
        this.length = length;
        this.declaredScale = scale;
    }

    public void setKey(boolean key)
    {
        setPrimaryKey(key);
        if (key)
        {
            setNullable(false);
        }
    }

    public Integer getLength()
    {
        return length;
    }

    public Integer getDeclaredScale()
    {
        return declaredScale;
    }

    public int getScale()
    {
        return declaredScale == null ? 0 : declaredScale;
    }

    public void setScale(int scale)
    {
        this.declaredScale = scale;
    }

    /**
     * The number of digits of a numeric column, or null when it has none.
     */
    public Integer getPrecision()
    {
        switch (type)
        {
        case Decimal:
        case Numeric:
        case Double:
        case Float:
        case Real:
            return length == null ? 0 : length;
        default:
            return null;
        }
    }

    public void setVirtual(boolean virtual)
    {
        this.virtual = virtual;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public void setQuerySpec(String querySpec)
    {
        this.query = querySpec;
    }

    public void setDefaultSpec(String defaultSpec)
    {
        this.defaultValue = defaultSpec;
    }

    public void addFilter(String operator, String value)
    {
        filters.put(operator, value);
    }

    public void setFiltered(boolean filtered)
    {
        this.filtered = filtered;
    }

    public String getValueExpression()
    {
        return valueExpression;
    }

    /**
     * A column whose value the driver computes, such as rowid().
     */
    public boolean isComputed()
    {
        return valueExpression != null;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefault(Object defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public void applyLabel(String label)
    {
        if (label != null)
        {
            this.label = label;
        }
    }

    public void setHidden(boolean hidden)
    {
        flags = hidden ? flags | FLAG_HIDDEN : flags & ~FLAG_HIDDEN;
    }

    public void setValueText(String valueText)
    {
        this.valueText = valueText;
    }

    /**
     * An unnamed column: a list item or a map key or value.
     */
    public boolean isAnonymous()
    {
        return name.isEmpty();
    }

    /**
     * Writes "name": "Type(length[,scale])[=default][,#key]".
     */
    @Override
    public void writeTo(ObjectNode table, ScanSettings settings)
    {
        StringBuilder sb = new StringBuilder(type.name());
        if (length != null && length > 0)
        {
            sb.append('(').append(length);
            if (declaredScale != null && declaredScale > 0)
            {
                sb.append(',').append(declaredScale);
            }
            sb.append(')');
        }
        Object def = valueExpression != null ? valueExpression : defaultValue;
        if (def != null)
        {
            sb.append('=').append(def);
        }
        if (primaryKey)
        {
            sb.append(",#key");
        }
        table.put(name, sb.toString());
    }
}
