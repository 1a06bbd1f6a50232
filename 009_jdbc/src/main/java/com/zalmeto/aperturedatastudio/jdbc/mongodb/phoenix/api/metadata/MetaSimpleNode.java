package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import java.util.logging.Level;

/**
 * A leaf member: one column with no members of its own, added to its parent and registered at
 * once.
 */
class MetaSimpleNode extends MetaBuildNode {
    MetaSimpleNode(MetaBuildNode parentNode, AbstractMetaField item, int index, MappingSource mappingSource, NodeType nodeType) {
        super(parentNode.builder, parentNode, index, item, mappingSource, null);
        this.children = null;
        this.nodeType = nodeType;
        LogBuilder logBuilder = builder.logBuilder;
        if (logBuilder != null && logBuilder.isFinestLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("parent", String.valueOf(parentNode.source));
            logBuilder.addLogPair("simple", item.name);
            logBuilder.addLogPair("path", String.valueOf(item.path));
            logBuilder.addLogPair("index", index);
            logBuilder.addLogPair("key", mappingSource.toString());
            logBuilder.addLogPair("type", nodeType.toString());
            logBuilder.log(Level.FINEST, "MetaSimpleNode");
        }
        parentNode.addChild(this);
        builder.metaObjectNodes.put(source, this);
    }
}
