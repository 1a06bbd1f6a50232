package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * One node per complex field. The constructor chooses how the field is stored (JSON text, raw
 * data, flattened into the parent, a joined table, or unwound into the parent) and builds all its
 * members at once.
 */
class MetaComplexNode extends MetaBuildNode {
    MetaComplexNode(MetaBuildNode parentNode, MetaComplexField complex, int index, MappingSource mappingSource, int level) {
        super(parentNode.builder, parentNode, index, complex, mappingSource, null);
        LogBuilder logBuilder = builder.logBuilder;
        if (logBuilder != null && logBuilder.isFinestLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("parent", String.valueOf(parentNode.source));
            logBuilder.addLogPair("complex", complex.name);
            logBuilder.addLogPair("path", String.valueOf(complex.path));
            logBuilder.addLogPair("index", index);
            logBuilder.addLogPair("key", mappingSource.toString());
            logBuilder.addLogPair("depth", level);
            logBuilder.log(Level.FINEST, "MetaComplexNode");
        }
        ColumnRole mode = roleOf(complex, level, mappingSource.isExplicit());
        children = mode == ColumnRole.NORMALIZE || mode == ColumnRole.UNWIND ? new LinkedList<MetaBuildNode>() : null;
        AbstractMetaField element0;
        MappingSource keySelector;
        switch (mode) {
        case JSONIFY:
            nodeType = NodeType.JSONIFIED;
            parentNode.addChild(this);
            break;
        case RAWDATA:
            nodeType = NodeType.RAWDATA;
            parentNode.addChild(this);
            break;
        case FLATTEN:
            nodeType = parentNode.nodeType;
            if (complex.kind == ComplexKind.LIST) {
                // One copy of the element per array slot, as many as the threshold that chose flattening;
                // a fixed list position is stored in the path as the position plus one (0 iterates)
                AbstractMetaField element = complex.getMember(0);
                int threshold = complex.getNormalizationThreshold() > 0 ? complex.getNormalizationThreshold() : builder.arrayNormalizationThreshold;
                int arrayLength = Math.max(1, threshold);
                for (int a = 1; a <= arrayLength; a++) {
                    AbstractMetaField copy = element.copyOf(builder.objectFieldNames, true, new MetaPath(complex.path, a, element.path.getType()));
                    copy.setName(complex.name + MetaMapBuilder.indexSeparator + (a - 1 + builder.flattenArrayBase));
                    if (builder.objectFieldNames != null)
                        builder.objectFieldNames.put(copy, copy.name);
                    MappingSource copySource = this.mappingSource.isExplicit() ? this.mappingSource : sourceFor(copy);
                    addMember(parentNode, copy, -a, copySource, NodeType.FIELD, level);
                }
                addComplexChildren(parentNode, complex, 1, 1, level);
            } else {
                int index2 = -1;
                for (AbstractMetaField child : complex.getMembers()) {
                    index2++;
                    if (builder.hideField(child))
                        continue;
                    MappingSource childSource = this.mappingSource.isExplicit() ? this.mappingSource : sourceFor(child);
                    if (child instanceof MetaComplexField) {
                        MetaComplexField subComplex = (MetaComplexField) child;
                        ColumnRole subMode = roleOf(subComplex, level + 1, childSource.isExplicit());
                        if (subMode == ColumnRole.JSONIFY || subMode == ColumnRole.RAWDATA || subMode == ColumnRole.FLATTEN) {
                            new MetaComplexNode(parentNode, subComplex, index2, childSource, level + 1);
                        } else {
                            // Tables and unwound lists wait until the parent's own members exist
                            index2--;
                            parentNode.pending.add(child);
                        }
                    } else if (complex.kind != ComplexKind.MAP) {
                        // The simple members of a map are read through its key and value members
                        new MetaSimpleNode(parentNode, child, index2, childSource, NodeType.FIELD);
                    }
                }
            }
            break;
        case NORMALIZE:
            if (complex.getMembers().isEmpty()) {
                nodeType = NodeType.JSONIFIED;
                parentNode.addChild(this);
                break;
            }
            nodeType = NodeType.NORMALIZED;
            (parentNode.parent != null ? parentNode.parent : parentNode).addChild(this);
            while (builder.pendingNodeLists.size() <= level)
                builder.pendingNodeLists.add(new LinkedList<MetaBuildNode>());
            builder.pendingNodeLists.get(level).add(this);
            // The key columns of the parent are inherited by the child table
            this.index = 0;
            for (MetaBuildNode series : parentNode.children) {
                if (!series.mappingSource.isExplicit())
                    continue;
                if (series.nodeType == NodeType.POSITION || series.nodeType == NodeType.HIERARCHY)
                    new MetaSimpleNode(this, (AbstractMetaField) series.source, this.index++, MappingSource.INHERITED, series.nodeType);
                else if (series.source instanceof MetaComplexField)
                    new MetaComplexNode(this, (MetaComplexField) series.source, this.index++, MappingSource.INHERITED, level + 1);
                else if (series.source instanceof AbstractMetaField)
                    new MetaSimpleNode(this, (AbstractMetaField) series.source, this.index++, MappingSource.INHERITED, NodeType.FIELD);
            }
            if (builder.legacyVirtualKeys && complex.kind == ComplexKind.LIST
                    && (parentNode instanceof MetaTableNode || parentNode instanceof MetaComplexNode)) {
                // Hierarchy columns: one for the enclosing list, if any, and one for this list
                MetaComplexField parentList = complex.parentField;
                while (parentList != null && parentList.kind != ComplexKind.LIST)
                    parentList = parentList.parentField;
                if (parentList != null && !parentList.getMembers().isEmpty())
                    new MetaSimpleNode(this, parentList.getMember(0), this.index++, MappingSource.INHERITED, NodeType.HIERARCHY);
                new MetaSimpleNode(this, complex.getMember(0), this.index++, MappingSource.FIELD, NodeType.HIERARCHY);
            }
            element0 = complex.getMember(0);
            keySelector = this.mappingSource.isExplicit() ? this.mappingSource : sourceFor(element0);
            switch (complex.kind) {
            case LIST:
                new MetaSimpleNode(this, element0, this.index++, MappingSource.ADDED, NodeType.POSITION);
                addMember(this, element0, this.index++, keySelector, NodeType.FIELD, level);
                addComplexChildren(this, complex, this.index, 1, level);
                break;
            case SET:
                addMember(this, element0, this.index++, MappingSource.ADDED, NodeType.FIELD, level);
                break;
            case MAP:
                addMember(this, element0, this.index++, MappingSource.ADDED, NodeType.KEY, level);
                addMember(this, complex.getMember(1), this.index++, keySelector, NodeType.VALUE, level);
                break;
            case UDT:
                for (AbstractMetaField child : complex.getMembers())
                    addMember(this, child, this.index++, MappingSource.FIELD, NodeType.FIELD, level);
                break;
            default:
                throw ExceptionFactory.newException(ExceptionFactory.errorCode9943, ColumnRole.NORMALIZE.toString(), complex.getQualifiedName() + " " + complex.kind);
            }
            break;
        case UNWIND:
            parentNode.nodeType = NodeType.UNWOUND;
            parentNode.unwound = complex;
            nodeType = NodeType.UNWOUND;
            element0 = complex.getMember(0);
            keySelector = parentNode.mappingSource.isExplicit() ? parentNode.mappingSource : sourceFor(element0);
            this.index = 0;
            switch (complex.kind) {
            case LIST:
                new MetaSimpleNode(parentNode, element0, this.index++, MappingSource.APPENDED, NodeType.POSITION);
                addMember(parentNode, element0, this.index++, keySelector, NodeType.FIELD, level);
                addComplexChildren(parentNode, complex, this.index, 1, level);
                break;
            case SET:
                addMember(parentNode, element0, this.index++, MappingSource.APPENDED, NodeType.FIELD, level);
                break;
            case MAP:
                addMember(parentNode, element0, this.index++, MappingSource.APPENDED, NodeType.KEY, level);
                addMember(parentNode, complex.getMember(1), this.index++, keySelector, NodeType.VALUE, level);
                break;
            default:
                // Only lists, sets and maps can be unwound
                throw ExceptionFactory.newException(ExceptionFactory.errorCode9943, ColumnRole.UNWIND.toString(), complex.getQualifiedName() + " " + complex.kind);
            }
            break;
        default:
            nodeType = null;
            break;
        }
        this.index = index < 0 ? -index : index;
        builder.metaObjectNodes.put(source, this);
        // With JSON columns on, a structurally stored field directly under an object also gets a JSON copy
        if (builder.jsonColumns && parent.source instanceof MetaObject && nodeType != null
                && nodeType != NodeType.JSONIFIED && nodeType != NodeType.RAWDATA) {
            MetaBuildNode twin = new MetaComplexNode(this);
            parentNode.addChild(twin);
            builder.metaObjectNodes.put(twin.source, twin);
        }
    }

    /** The JSON twin of original under the same parent and index; it shares the member list. */
    private MetaComplexNode(MetaComplexNode original) {
        super(original.builder, original.parent, original.index,
                ((MetaComplexField) original.source).copyOf(original.builder.objectFieldNames, false, ((MetaComplexField) original.source).path),
                original.mappingSource, null);
        this.children = original.children;
        this.nodeType = NodeType.JSONIFIED;
        this.pending = null;
    }
}
