package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeSpec;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A complex field of a table: a structure (UDT), a list or a map, and the fields it holds. A map
 * holds its key field first and its value field second; a list holds its element.
 */
public class CollectionNode implements EntityMeta, CompositeFieldNode, ColumnMeta
{
    protected final MetaParent parent;
    protected final QueryMetadata table;
    protected String name = "";
    protected String label;
    public ColumnType columnType;
    /** The type of the field's values (List, Map or UDT). */
    public final TypeInfo typeInfo;
    /** For a list, the number of elements the definition names, or 0 for unbounded. */
    protected int occurrence;

    private final List<FieldNode> children = new ArrayList<>();
    private int position = -1;
    private int keyIndex = -1;
    private int flags;
    private boolean nullable = true;
    private boolean unique;
    private boolean identity;
    private boolean insertable = true;
    private boolean updatable = true;
    private boolean hidden;
    private boolean virtual;
    private boolean omitWhenEmpty;
    private boolean autoCreated;
    private int fixedSize = -1;
    private TransformMode transform;
    private int transformLimit;
    private int minItems;
    private int maxItems;
    private int sampleCount;

    public CollectionNode(MetaParent parent, ColumnType type, int occurrence)
    {
        this.parent = parent;
        this.table = parent == null ? null : parent.getTable();
        this.columnType = type;
        this.occurrence = occurrence;
        this.typeInfo = typeOf(type);
        // An element or structure the loader creates itself has no name of its own.
        this.autoCreated = true;
    }

    /** A copy of other without its children. */
    protected CollectionNode(CollectionNode other)
    {
        this.parent = other.parent;
        this.table = other.table;
        this.name = other.name;
        this.label = other.label;
        this.columnType = other.columnType;
        this.typeInfo = other.typeInfo;
        this.occurrence = other.occurrence;
        this.position = other.position;
        this.keyIndex = other.keyIndex;
        this.flags = other.flags;
        this.nullable = other.nullable;
        this.unique = other.unique;
        this.identity = other.identity;
        this.insertable = other.insertable;
        this.updatable = other.updatable;
        this.hidden = other.hidden;
        this.virtual = other.virtual;
        this.omitWhenEmpty = other.omitWhenEmpty;
        this.autoCreated = other.autoCreated;
        this.fixedSize = other.fixedSize;
        this.transform = other.transform;
        this.transformLimit = other.transformLimit;
        this.minItems = other.minItems;
        this.maxItems = other.maxItems;
        this.sampleCount = other.sampleCount;
    }

    private static TypeInfo typeOf(ColumnType type)
    {
        DataType dataType = type == ColumnType.LIST ? DataType.List : type == ColumnType.MAP ? DataType.Map : DataType.UDT;
        int code = type == ColumnType.LIST ? Types.ARRAY : type == ColumnType.MAP ? Types.JAVA_OBJECT : Types.STRUCT;
        return new TypeInfo(null, new TypeSpec(-1, dataType.name(), dataType, code, 0, 0, 0, null, null, null, null, null, null));
    }

    // ---- naming ----

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        this.autoCreated = Identifier.isArtificialName(name);
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public Identifier getIdentifier()
    {
        return new Identifier(name);
    }

    @Override
    public Identifier getDescriptor()
    {
        return getIdentifier();
    }

    @Override
    public FieldPath getFieldPath()
    {
        List<String> names = new ArrayList<>();
        for (Object n = this; n instanceof CollectionNode; n = ((CollectionNode) n).parent)
            names.add(0, ((CollectionNode) n).name);
        return new FieldPath(names.toArray(new String[0]));
    }

    /** True when the loader created the field itself (an element or a value structure). */
    public boolean isAutoCreated()
    {
        return autoCreated;
    }

    // ---- shape ----

    public ColumnType getColumnType()
    {
        return columnType;
    }

    @Override
    public ColumnType getFieldType()
    {
        return columnType;
    }

    @Override
    public TypeInfo getValueType()
    {
        return typeInfo;
    }

    @Override
    public RootType getRootType()
    {
        return RootType.of(getFieldPath());
    }

    @Override
    public String getTypeName()
    {
        return typeInfo.getName();
    }

    // ---- tree ----

    @Override
    public QueryMetadata getTable()
    {
        return table;
    }

    @Override
    public ComplexNode getRoot()
    {
        return table;
    }

    public MetaParent getParent()
    {
        return parent;
    }

    @Override
    public void addChild(FieldNode child)
    {
        children.add(child);
    }

    @Override
    public void addField(FieldNode child)
    {
        children.add(child);
    }

    @Override
    public FieldNode getFieldAt(int index)
    {
        return children.get(index);
    }

    @Override
    public FieldNode getField(String name)
    {
        return getChild(name);
    }

    @Override
    public void replaceField(FieldNode field, FieldNode replacement)
    {
        int i = children.indexOf(field);
        if (i < 0)
            children.add(replacement);
        else
            children.set(i, replacement);
    }

    @Override
    public List<FieldNode> getChildren()
    {
        return Collections.unmodifiableList(children);
    }

    @Override
    public List<FieldNode> getFields()
    {
        return getChildren();
    }

    public FieldNode getChild(int index)
    {
        return children.get(index);
    }

    @Override
    public FieldNode getSubField(int index)
    {
        return children.get(index);
    }

    @Override
    public FieldNode getChild(String name)
    {
        for (FieldNode f : children)
            if (name.equals(f.getName()))
                return f;
        return null;
    }

    @Override
    public FieldNode findField(String name)
    {
        FieldNode f = getChild(name);
        if (f == null)
            for (FieldNode c : children)
                if (name.equalsIgnoreCase(c.getName()))
                    return c;
        return f;
    }

    public int childCount()
    {
        return children.size();
    }

    public int getChildCount()
    {
        return children.size();
    }

    // ---- lists ----

    /** For a list, the number of elements it is mapped with: a fixed size, a flatten limit or the definition's. */
    public int getArrayLimit()
    {
        if (fixedSize >= 0)
            return fixedSize;
        if (transform == TransformMode.FLATTEN && transformLimit > 0)
            return transformLimit;
        return occurrence;
    }

    /** Fixes the number of elements of a list kept as one JSON value. */
    public void setFixedSize(int size)
    {
        this.fixedSize = size;
    }

    public void setTransform(ListTransform transform, int limit)
    {
        this.transform = TransformMode.valueOf(transform.name());
        this.transformLimit = limit;
    }

    public void setTransform(FieldTransform transform, int limit)
    {
        this.transform = TransformMode.valueOf(transform.name());
        this.transformLimit = limit;
    }

    /** The sample statistics of a list: the fewest and most elements seen, and in how many samples. */
    public void setItemCounts(int minItems, int maxItems, int sampleCount)
    {
        this.minItems = minItems;
        this.maxItems = maxItems;
        this.sampleCount = sampleCount;
    }

    public int getMinItems()
    {
        return minItems;
    }

    public int getMaxItems()
    {
        return maxItems;
    }

    public int getSampleCount()
    {
        return sampleCount;
    }

    /**
     * A list can be unwound into one row per element unless an enclosing list already is (with
     * checkParents) and unless it holds a list itself.
     */
    public boolean canUnwind(boolean checkParents)
    {
        if (columnType != ColumnType.LIST)
            return false;
        if (checkParents)
            for (Object n = parent; n instanceof CollectionNode; n = ((CollectionNode) n).parent)
                if (((CollectionNode) n).transform == TransformMode.UNWIND)
                    return false;
        for (FieldNode c : children)
            if (c instanceof CollectionNode && ((CollectionNode) c).columnType == ColumnType.LIST)
                return false;
        return true;
    }

    /**
     * The mapping of a list: the one set on it, else the schema format's (0 normalizes, 1
     * flattens lists of up to threshold elements, others unwind where allowed). A list without
     * an element, or of a fixed JSON size, is kept as JSON.
     */
    public TransformMode resolveTransform(int schemaFormat, int threshold, boolean checkParents)
    {
        if (columnType != ColumnType.LIST)
            return TransformMode.NORMALIZE;
        if (fixedSize >= 0 || children.isEmpty())
            return TransformMode.JSONIFY;
        if (transform != null)
            return transform;
        switch (schemaFormat)
        {
            case 0:
                return TransformMode.NORMALIZE;
            case 1:
                return occurrence > 0 && occurrence <= threshold ? TransformMode.FLATTEN : TransformMode.NORMALIZE;
            default:
                return canUnwind(checkParents) ? TransformMode.UNWIND : TransformMode.NORMALIZE;
        }
    }

    public boolean isOmitWhenEmpty()
    {
        return omitWhenEmpty;
    }

    /** Leaves the field out of a request body when it has no value. */
    public void setSkipWhenEmpty(boolean skip)
    {
        this.omitWhenEmpty = skip;
    }

    // ---- FieldNode / ColumnMeta ----

    @Override
    public boolean isColumn()
    {
        return false;
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    @Override
    public boolean isSimple()
    {
        return false;
    }

    /** True for the unnamed field that stands for the elements of its container. */
    @Override
    public boolean isRepresentative()
    {
        return Identifier.isArtificialName(name);
    }

    @Override
    public boolean isComplex()
    {
        return true;
    }

    @Override
    public boolean isCollection()
    {
        return columnType != ColumnType.UDT;
    }

    @Override
    public boolean isRestField()
    {
        return false;
    }

    @Override
    public int getPosition()
    {
        return position;
    }

    @Override
    public void setPosition(int position)
    {
        this.position = position;
    }

    @Override
    public int getKeyIndex()
    {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex)
    {
        this.keyIndex = keyIndex;
    }

    @Override
    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    @Override
    public boolean isVirtual()
    {
        return virtual;
    }

    public void setVirtual(boolean virtual)
    {
        this.virtual = virtual;
    }

    /** A complex field is computed when every field in it is. */
    @Override
    public boolean isComputed()
    {
        if (children.isEmpty())
            return false;
        for (FieldNode c : children)
            if (!c.isComputed())
                return false;
        return true;
    }

    @Override
    public boolean isInsertable()
    {
        return insertable;
    }

    @Override
    public void setInsertable(boolean insertable)
    {
        this.insertable = insertable;
    }

    @Override
    public boolean isUpdatable()
    {
        return updatable;
    }

    @Override
    public void setUpdatable(boolean updatable)
    {
        this.updatable = updatable;
    }

    @Override
    public boolean isEditable()
    {
        return insertable || updatable;
    }

    @Override
    public boolean isNullable()
    {
        return nullable;
    }

    @Override
    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    @Override
    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    public boolean isUnique()
    {
        return unique;
    }

    @Override
    public void setIdentity(boolean identity)
    {
        this.identity = identity;
    }

    public boolean isIdentity()
    {
        return identity;
    }

    @Override
    public int getFlags()
    {
        return flags;
    }

    @Override
    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
