package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * The node of one object. Fields stored in the table itself come first; fields that become child
 * tables or unwind the table follow, numbered after them.
 */
class MetaTableNode extends MetaBuildNode {
    MetaTableNode(MetaBuildNode parentNode, MetaObject table) {
        super(parentNode.builder, parentNode, 0, table, MappingSource.DONT_EVEN_TRY, null);
        children = new LinkedList<MetaBuildNode>();
        nodeType = NodeType.TABLE;
        LogBuilder logBuilder = builder.logBuilder;
        if (logBuilder != null && logBuilder.isFinestLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("object", table.name);
            logBuilder.log(Level.FINEST, "MetaTableNode");
        }
        parentNode.addChild(this);
        List<MetaComplexField> deferredFields = new ArrayList<MetaComplexField>();
        int ord = -1;
        for (AbstractMetaField field : table.getFields()) {
            ord++;
            if (builder.hideField(field))
                continue;
            MappingSource fieldSource = sourceFor(field);
            if (field instanceof MetaComplexField) {
                MetaComplexField complex = (MetaComplexField) field;
                ColumnRole mode = roleOf(complex, 0, fieldSource.isExplicit());
                if (mode == ColumnRole.JSONIFY || mode == ColumnRole.RAWDATA || mode == ColumnRole.FLATTEN) {
                    new MetaComplexNode(this, complex, ord, fieldSource, 0);
                } else {
                    ord--;
                    deferredFields.add(complex);
                }
            } else {
                new MetaSimpleNode(this, field, ord, fieldSource, NodeType.FIELD);
            }
        }
        int next = renumber(ord);
        boolean unwound = false;
        boolean normalized = false;
        for (MetaComplexField complex : deferredFields) {
            next++;
            MappingSource fieldSource = sourceFor(complex);
            ColumnRole mode = roleOf(complex, 0, fieldSource.isExplicit());
            // A table is unwound by one list at most, and is not both unwound and normalized
            if (mode == ColumnRole.UNWIND) {
                if (unwound || normalized)
                    throw conflict(complex, "UNWOUND", unwound ? "UNWOUND" : "NORMALIZED");
                unwound = true;
            } else if (mode == ColumnRole.NORMALIZE) {
                if (unwound)
                    throw conflict(complex, "NORMALIZED", "UNWOUND");
                normalized = true;
            }
            new MetaComplexNode(this, complex, next, fieldSource, 0);
        }
        // Members of flattened fields that wait for a table or unwinding of their own
        List<AbstractMetaField> waiting = new ArrayList<AbstractMetaField>(pending);
        pending.clear();
        for (AbstractMetaField field : waiting)
            new MetaComplexNode(this, (MetaComplexField) field, ++next, sourceFor(field), 1);
        builder.metaObjectNodes.put(source, this);
    }

    private RuntimeException conflict(MetaComplexField complex, String mode, String otherMode) {
        String container = complex.parentField == null ? ((MetaObject) source).name : complex.parentField.getQualifiedName();
        return ExceptionFactory.newException(ExceptionFactory.errorCode9923, complex.getQualifiedName(), complex.kind, mode, container, otherMode);
    }
}
