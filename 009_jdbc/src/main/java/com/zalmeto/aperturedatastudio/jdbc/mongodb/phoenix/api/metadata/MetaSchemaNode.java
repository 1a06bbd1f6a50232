package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * Root node of a schema: a table node for each object of the store that is not hidden. The
 * schema's name mapping gives configured names to its tables and their columns.
 */
class MetaSchemaNode extends MetaBuildNode {
    MetaSchemaNode(MetaMapBuilder builder, DatabaseInfo schema, NameMapping schemaMapping) {
        super(builder, null, 0, schema.getStore(), MappingSource.DONT_EVEN_TRY, null);
        this.children = new LinkedList<MetaBuildNode>();
        this.nodeType = NodeType.PACKAGE;
        this.nameMapping = schemaMapping;
        LogBuilder logBuilder = builder.logBuilder;
        if (logBuilder != null && logBuilder.isFinestLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("schema", schema.name);
            logBuilder.addLogPair("package", schema.getStore().name);
            logBuilder.log(Level.FINEST, "MetaSchemaNode");
        }
        for (MetaObject object : schema.getStore().getMetaObjects()) {
            if (!builder.hideObject(object))
                new MetaTableNode(this, object);
        }
        builder.metaObjectNodes.put(source, this);
    }
}
