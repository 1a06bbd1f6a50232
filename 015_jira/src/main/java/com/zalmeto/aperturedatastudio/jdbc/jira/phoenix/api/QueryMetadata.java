package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.CollectionNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.EntityMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableKind;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.BaseType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The metadata of a table a query reads: its name and label, its schema, its tree of fields, and
 * the request paths and paging its subclasses define.
 */
public abstract class QueryMetadata implements ResultMetadata, com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataTable, ComplexNode,
        com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableMetadata
{
    protected String name;
    protected String label;
    /** The page size the service prefers, or 0 for none. */
    protected int defaultFetchSize;
    /** The schema the table belongs to, or null while it is detached. */
    protected Database schema;
    /** The driver the table's paths are parsed for, or null. */
    protected DriverFactory factory;

    private final List<FieldNode> children = new ArrayList<>();
    private TableKind tableKind = TableKind.TABLE;
    private boolean updatable;
    private boolean sendOnlyUpdated;

    protected QueryMetadata()
    {
    }

    protected QueryMetadata(Database schema)
    {
        this.schema = schema;
        this.factory = schema == null ? null : schema.getFactory();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLabel()
    {
        return label;
    }

    /** The rows a page holds: the set fetch size, else the paging's maximum page size, else 0 (no limit). */
    public int getDefaultFetchSize()
    {
        return defaultFetchSize > 0 || getPaging() == null ? defaultFetchSize : getPaging().getMaximumPageSize();
    }

    public Database getSchema()
    {
        return schema;
    }

    public NativeDatabase getDatabase()
    {
        return schema == null ? null : schema.getDatabase();
    }

    /** The registry the table's columns look their types up in, or null. */
    public BaseType<?> getTypeFactory()
    {
        return factory == null ? null : factory.getTypeFactory();
    }

    public TableKind getTableKind()
    {
        return tableKind;
    }

    public void setTableKind(TableKind tableKind)
    {
        this.tableKind = tableKind;
    }

    /** A VIEW is never updatable. */
    public boolean isUpdatable()
    {
        return updatable && tableKind != TableKind.VIEW;
    }

    public void setUpdatable(boolean updatable)
    {
        this.updatable = updatable;
    }

    /** True when an update sends only the columns it changes. */
    public boolean isSendOnlyUpdated()
    {
        return sendOnlyUpdated;
    }

    public void setSendOnlyUpdated(Boolean sendOnlyUpdated)
    {
        this.sendOnlyUpdated = sendOnlyUpdated != null && sendOnlyUpdated;
    }

    // ---- the field tree ----

    @Override
    public QueryMetadata getTable()
    {
        return this;
    }

    @Override
    public ComplexNode getRoot()
    {
        return this;
    }

    @Override
    public void addChild(FieldNode child)
    {
        children.add(child);
    }

    @Override
    public void addField(FieldNode field)
    {
        children.add(field);
    }

    /** Replaces the table's fields. */
    public void setFields(List<? extends FieldNode> fields)
    {
        children.clear();
        children.addAll(fields);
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

    /** The table's scalar columns (its complex fields hold their own). */
    @Override
    public Column[] getColumns()
    {
        List<Column> columns = new ArrayList<>();
        for (FieldNode f : children)
            if (f instanceof Column)
                columns.add((Column) f);
        return columns.toArray(new Column[0]);
    }

    /** Replaces the table's fields. */
    public void setColumns(List<? extends FieldNode> fields)
    {
        setFields(fields);
    }

    public int getFieldCount()
    {
        return children.size();
    }

    public FieldNode getField(int index)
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

    /** The table's fields; each complex field holds its own. */
    public List<FieldNode> getAllFields()
    {
        return new ArrayList<>(children);
    }

    // ---- what subclasses define ----

    /** The request paths that read the table, or null when it has none. */
    public FilterChain[] getPaths()
    {
        return null;
    }

    /** The table's paging, or null for none. */
    public PaginationConfig getPaging()
    {
        return null;
    }

    /** The paging mode, 0 for none. */
    public int getPagingMode()
    {
        return 0;
    }

    /** The sets of fields that identify a row, one set per read path. */
    public List<List<FieldNode>> getKeyColumnSets(DriverFactory driver)
    {
        return Collections.emptyList();
    }

    /** A new complex field of the given shape in parent. */
    public EntityMeta createStructure(ComplexNode parent, ColumnType type, int scale)
    {
        return new CollectionNode(parent, type, scale);
    }

    /** A new column of the named type in parent. */
    public Column createColumn(ComplexNode parent, String typeName)
    {
        return new Column(parent, typeName);
    }

    public ColumnMeta createColumnMeta(ComplexNode parent, String typeName)
    {
        return createColumn(parent, typeName);
    }

    /** Prepares the table's columns for the session the context is (resolves their types and sizes). */
    public void prepare(RequestContext context)
    {
        if (!(context instanceof Request))
            return;
        for (FieldNode f : children)
            if (f instanceof Column)
                ((Column) f).prepare((Request) context);
    }

    /** Reads the table's name and label; subclasses read their own attributes first. */
    protected void readNativeAttributes(XMLStreamReader reader) throws XMLStreamException
    {
        String v = reader.getAttributeValue(null, "name");
        if (v != null)
            name = v;
        label = reader.getAttributeValue(null, "label");
    }

    /** Writes the table's name and label; subclasses add their own attributes. */
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException
    {
        if (name != null)
            writer.writeAttribute("name", name);
        if (label != null)
            writer.writeAttribute("label", label);
    }
}
