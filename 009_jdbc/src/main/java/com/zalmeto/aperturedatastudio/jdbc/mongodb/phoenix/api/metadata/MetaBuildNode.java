package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.LinkedList;
import java.util.Set;

/**
 * One node of the tree the map builder lays over the native metadata: a schema, a table, a
 * complex field or a simple column. Each node knows its parent, its position among the parent's
 * members, the native item it stands for (source), where its key role comes from, what it becomes
 * in the relational map (nodeType), its members (null for leaves) and, once named, its SQL name.
 */
abstract class MetaBuildNode {
    final MetaMapBuilder builder;
    final MetaBuildNode parent;
    int index;
    /** The native item: a MetaObjectStore, MetaObject or AbstractMetaField. */
    final AbstractColumn source;
    final MappingSource mappingSource;
    /** The configured type of the column, or null. */
    final ColumnMeta typeOverride;
    /** The members; null for leaves and for fields stored as JSON or raw data. */
    LinkedList<MetaBuildNode> children;
    NodeType nodeType;
    /** The list field unwound into this node, if any. */
    MetaComplexField unwound;
    /** Members waiting to be mapped once all nodes of this level exist. */
    LinkedList<AbstractMetaField> pending = new LinkedList<AbstractMetaField>();
    /** The configured names of this node and its members, or null. */
    NameMapping nameMapping;
    /** The SQL name, set by assignNames. */
    String nodeName;
    /** The complex field of the parent this node's table hangs off, for child tables. */
    MetaComplexField metaSource;

    MetaBuildNode(MetaMapBuilder builder, MetaBuildNode parent, int index, AbstractColumn source, MappingSource mappingSource, ColumnMeta typeOverride) {
        this.builder = builder;
        this.parent = parent;
        this.index = index < 0 ? -index : index;
        this.source = source;
        this.mappingSource = mappingSource;
        this.typeOverride = typeOverride;
        if (parent != null && parent.source instanceof MetaComplexField && source instanceof MetaComplexField)
            this.metaSource = (MetaComplexField) parent.source;
        if (parent != null && parent.nameMapping != null && source != null)
            this.nameMapping = parent.nameMapping.findChild(source.getName());
    }

    void addChild(MetaBuildNode child) {
        if (children == null)
            children = new LinkedList<MetaBuildNode>();
        children.add(child);
    }

    /** The key role of a member that inherits none: PRIMARY for a key field, FIELD otherwise. */
    static MappingSource sourceFor(AbstractMetaField field) {
        return field.getPrimaryKeyOrdinal() >= 0 ? MappingSource.PRIMARY : MappingSource.FIELD;
    }

    /** How the complex field is stored; past the schema depth it is always turned into JSON. */
    ColumnRole roleOf(MetaComplexField complex, int level, boolean isKey) {
        if (level > builder.schemaDepth)
            return ColumnRole.JSONIFY;
        return complex.getNormalizationHint(builder.schemaFormat, builder.arrayNormalizationThreshold, isKey);
    }

    /** Adds a node in target for each member of the complex field past the first skip ones, numbered from start. */
    void addComplexChildren(MetaBuildNode target, MetaComplexField complex, int start, int skip, int level) {
        int position = start;
        for (AbstractMetaField child : complex.getMembers()) {
            if (skip-- > 0 || builder.hideField(child))
                continue;
            MappingSource childSource = mappingSource.isExplicit() ? mappingSource : sourceFor(child);
            addMember(target, child, position++, childSource, NodeType.FIELD, level);
        }
    }

    /** Adds a simple node of the given type, or a complex node for a complex member. */
    static void addMember(MetaBuildNode target, AbstractMetaField member, int index, MappingSource mappingSource, NodeType simpleType, int level) {
        if (member instanceof MetaComplexField)
            new MetaComplexNode(target, (MetaComplexField) member, index, mappingSource, level + 1);
        else
            new MetaSimpleNode(target, member, index, mappingSource, simpleType);
    }

    /**
     * Gives the node its SQL name, unique within names (which keeps it). A configured name is
     * taken as it is. A position column is named after the builder's position name, numbered
     * from the second one on; any other node takes the name the builder made for its source, or
     * the source's own name.
     */
    void assignNames(Set<String> names, int position) {
        if (nameMapping != null && nameMapping.getMappedName() != null) {
            nodeName = nameMapping.getMappedName();
            names.add(nodeName);
            return;
        }
        String base;
        if (nodeType == NodeType.POSITION && builder.positionName != null) {
            base = position > 1 ? builder.positionName + position : builder.positionName;
        } else {
            base = builder.objectFieldNames == null ? null : builder.objectFieldNames.get(source);
            if (base == null)
                base = source.getName();
        }
        nodeName = MetaMapBuilder.buildUniqueName(builder, base, names, false);
    }

    /** Numbers the members from 1 and returns the larger of last and the member count. */
    int renumber(int last) {
        int n = 0;
        if (children != null) {
            for (MetaBuildNode child : children)
                child.index = ++n;
        }
        return Math.max(last, n);
    }
}
