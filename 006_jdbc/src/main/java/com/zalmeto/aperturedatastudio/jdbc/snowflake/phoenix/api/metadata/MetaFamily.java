package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.LinkedList;
import java.util.Set;

/**
 * One node of the family tree the map builder lays over the native metadata: a schema, a table,
 * a complex field (with its nesting mode) or a simple column. Each family knows its parent, its
 * position (index) among the parent's members, the native node it stands for, where its key role
 * comes from (origin), what it becomes in the relational map (destiny), its members (children,
 * null for leaves) and, once the builder has named the map, its SQL name.
 */
abstract class MetaFamily
{
    /** The builder this family belongs to. */
    final MetaMapBuilder builder;
    /** The family this one is a member of; null for a schema family. */
    final MetaFamily parent;
    /** Position among the parent's members (list copies count from 1). */
    int index;
    /** Set for the copies of a list element (created with a negative index). */
    final boolean negative;
    /** The native node: a MetaPackage, MetaObject, MetadataField or MetaNode. */
    final BaseMetadata node;
    /** How the node's key role was decided. */
    final FieldOrigin origin;
    /** The configured column mapping of the node, or null. */
    final ColumnMetadata override;
    /** The members; null for leaves and for fields stored as JSON or raw data. */
    LinkedList<MetaFamily> children;
    /** What the node becomes in the relational map. */
    NodeKind destiny;
    /** Id of the context (schema or complex mapping) the family belongs to. */
    String contextId;
    /** The list field unwound into this family, if any. */
    MetadataField unwound;
    /** Complex members waiting to be mapped once all families of this level exist. */
    LinkedList<PendingNode> pending = new LinkedList<>();
    /** The SQL name, set by applyNames. */
    String name;
    /** The complex field of the parent table this family's table hangs off, for child tables. */
    MetadataField parentMeta;
    /** Number of members numbered by the family itself; -1 until set. */
    int childCount = -1;

    MetaFamily(MetaMapBuilder builder, MetaFamily parent, int index, boolean negative, BaseMetadata node, FieldOrigin origin, ColumnMetadata override)
    {
        this.builder = builder;
        this.parent = parent;
        this.index = index;
        this.negative = negative;
        this.node = node;
        this.origin = origin;
        this.override = override;
        if (parent != null && parent.node instanceof MetadataField && node instanceof MetadataField)
        {
            this.parentMeta = (MetadataField) parent.node;
        }
    }

    /** The kind of family (schema, table, complex or simple). */
    protected abstract MetaKind getKind();

    /** Adds a member at the end. */
    void addChild(MetaFamily child)
    {
        if (children == null)
        {
            children = new LinkedList<>();
        }
        children.add(child);
    }

    void setChildCount(int count)
    {
        this.childCount = count;
    }

    /** The key role of a member that inherits none: PRIMARY for the row id, FIELD otherwise. */
    static FieldOrigin originFor(MetaNode node)
    {
        return node instanceof NativeField && ((NativeField) node).isRowId() ? FieldOrigin.PRIMARY : FieldOrigin.FIELD;
    }

    /**
     * The simple members of this complex field are skipped when its children are merged into
     * the parent: true for a map, whose entries are read through its key and value members.
     */
    boolean isNeverDeferred(MetadataField complex)
    {
        return complex.getType() == TypeKind.MAP;
    }

    /** Adds a family in target for each child of the complex field, numbered from start. */
    void addComplexChildren(MetaFamily target, MetadataField complex, int start)
    {
        int position = start;
        for (MetaNode child : complex.getChildList())
        {
            if (builder.isColumnSkipped(child)) continue;
            FieldOrigin childOrigin = origin.isKey() ? origin : originFor(child);
            if (child.isComplex())
            {
                new MetaFamilyComplex(target, (MetadataField) child, position++, childOrigin, 1, null);
            }
            else
            {
                new MetaFamilySimple(target, child, position++, childOrigin, NodeKind.FIELD, null);
            }
        }
    }

    /**
     * Gives the family its SQL name, unique within names (which keeps it). A position column is
     * named after the builder's position name, numbered from the second one on; any other family
     * takes the display name the builder made for its node, or the node's own name.
     */
    void applyNames(Set<String> names, int position)
    {
        String base;
        if (destiny == NodeKind.POSITION && builder.positionName != null)
        {
            base = position > 1 ? builder.positionName + position : builder.positionName;
        }
        else
        {
            base = builder.columnNames == null ? null : builder.columnNames.get(node);
            if (base == null)
            {
                base = node.getName();
            }
        }
        name = MetaMapBuilder.makeUniqueName(builder, base, names, false);
    }

    /**
     * Numbers the members in list order from 1 and returns the larger of last and the member
     * count, so members added next continue after both.
     */
    int renumber(int last)
    {
        int n = 0;
        if (children != null)
        {
            for (MetaFamily child : children)
            {
                child.index = ++n;
            }
        }
        return Math.max(last, n);
    }
}
