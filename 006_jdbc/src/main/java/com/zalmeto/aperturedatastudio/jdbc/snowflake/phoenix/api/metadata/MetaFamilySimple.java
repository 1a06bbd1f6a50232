/*
 * Creates a leaf member of a family: a simple column, position, key, value or deferred JSON or raw
 * field, with the kind chosen by the caller. It records the column's context id, traces itself
 * when enabled, then adds itself to the parent family and registers itself in the builder's
 * pending nodes for the post-parsing phase.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import java.util.logging.Level;

class MetaFamilySimple extends MetaFamily
{
    /*-----------------------------------------------------------------------------------
    Constructors
    -----------------------------------------------------------------------------------*/
    MetaFamilySimple(MetaFamily parentFamily, MetaNode item, int index, FieldOrigin origin, NodeKind destiny, ColumnMetadata column)
    {
        // A negative index is stored as its absolute value with the negative flag set. For
        // example, -2 becomes index 2, flagged, as list flattening passes -a for each element.
        super(parentFamily.builder, parentFamily, index < 0? -index : index, index < 0, item, origin, column);
        // A leaf member has no children list, unlike complex families.
        this.children = null;
        this.contextId = column == null? null : column.contextId;
        this.destiny = destiny;
        this.unwound = null;

        AsyncLogger logBuilder = builder.logBuilder;
        // The trace message is built only when FINEST logging is enabled.
        if (logBuilder.isFinestLoggable())
        {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("parent", parentFamily.node.toString());
            logBuilder.addLogPair(item.isSimple()? "simple" : "complex", item.name);
            logBuilder.addLogPair("path", item.typeRef.toString());
            logBuilder.addLogPair("index", index);
            logBuilder.addLogPair("key", origin.toString());
            logBuilder.addLogPair("destiny", destiny.toString());

            if (column != null)
            {
                logBuilder.addSection("cxc");
                logBuilder.addText(column.toString());
                logBuilder.endSection();
            }

            logBuilder.log(Level.FINEST, "MetaFamilySimple");
        }


        // Add this member to the parent family
        parentFamily.addChild(this);

        // Register this node to be resolved in the post-parsing phase
        builder.pendingNodes.put(node, this);
    }


    /*-----------------------------------------------------------------------------------
    Methods
    -----------------------------------------------------------------------------------*/
    @Override
    protected MetaKind getKind() { return MetaKind.SIMPLE; }

}
