/*
 * Builds the table-level family of the metadata tree for one table and creates child families for
 * its columns in a fixed order. Columns listed by an optional ComplexContext come first, then the
 * table's own children, then fields whose nesting mode was deferred, and last the nested complex
 * fields collected as pending. Each group is numbered after the previous one through the ord, next
 * and level counters and the renumber calls between groups. The family is added to its parent at
 * the start and stored in builder.pendingNodes under node at the end; registerNested looks up
 * parent families in that same map.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class TableMetadata extends MetaFamily {

    @Override
    protected MetaKind getKind() {
        return MetaKind.TABLE;
    }

    /**
     * Complex fields with new descendants, in the order collectNested finds them. A child is added
     * before its parent, which is why registerNested creates the ancestors first.
     */
    final Set<PendingNode> pendingComplex = new LinkedHashSet<>();

    TableMetadata(MetaFamily parent, MetaObject table, ComplexContext cxt) {
        super(parent.builder, parent, -2, false, table, FieldOrigin.DONT_EVEN_TRY, null);
        children = new LinkedList<>();
        contextId = cxt == null ? null : cxt.contextId;
        destiny = NodeKind.TABLE;
        unwound = null;
        List<ColumnMetadata> deferredColumns = new ArrayList<>();
        List<MetaNode> deferredNodes = new ArrayList<>();
        List<MetadataField> deferredFields = new ArrayList<>();
        boolean usesSchemaTool = builder.session.usesSchemaTool();
        AsyncLogger logBuilder = builder.logBuilder;
        if (logBuilder.isFinestLoggable()) {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("object", table.name);
            if (cxt != null) {
                logBuilder.addSection("cxt");
                logBuilder.addText(cxt.toString());
                logBuilder.endSection();
            }
            logBuilder.log(Level.FINEST, "MetaFamilyTable");
        }
        parent.addChild(this);
        int ord = -1;
        // These locals shadow the unwound field and track only whether an UNWIND or NORMALIZE mode
        // has been seen among the deferred fields.
        boolean unwound = false;
        boolean normalized = false;
        if (cxt != null) {
            MetaPath path = cxt.path;
            // An unwind path switches the family to UNWOUND and replaces the context path used
            // below to decide key origins.
            if (cxt.unwindPath != null) {
                destiny = NodeKind.UNWOUND;
                this.unwound = (MetadataField) cxt.unwindPath.resolve(table, false);
                path = cxt.unwindPath;
            }
            for (ColumnMetadata cm : cxt) {
                MetaNode nm = cm.path.resolve(table, false);
                // Columns whose path no longer resolves in the table are dropped without using an
                // ordinal.
                if (nm == null)
                    continue;
                // For a jsonified column of this exact length whose node is not a MetadataField,
                // flag 32768 is cleared and the column takes the node's own type path, so the
                // equality check below then holds.
                if (cm.isJsonified() && cm.getLength() == 16777204 && !(nm instanceof MetadataField)) {
                    cm.clearFlag(32768);
                    cm.path = nm.typeRef;
                }
                ord++;
                // A matching path reuses the table's node and marks it not new; otherwise a copy
                // from duplicateAtIndex takes the column's path.
                if (nm.typeRef.equals(cm.path)) {
                    nm.setNew(false);
                } else {
                    nm = nm.duplicateAtIndex(builder.columnNames, false, 0);
                    nm.typeRef = cm.path;
                }
                if (cm.isPosition()) {
                    new MetaFamilySimple(this, nm, ord, FieldOrigin.INHERITED,
                            cm.isHierarchy() ? NodeKind.HIERARCHY : NodeKind.POSITION, cm);
                    continue;
                }
                if (!cm.isJsonified() && !cm.isRawData()) {
                    FieldOrigin origin = FieldOrigin.FIELD;
                    // Key columns are PRIMARY unless a context path is set and the column lies
                    // outside it, which makes them INHERITED.
                    if (cm.getKeyIndex() >= 0)
                        origin = path != null && !cm.path.startsWith(path) ? FieldOrigin.INHERITED : FieldOrigin.PRIMARY;
                    // flattened nesting modes are mapped at once, the others are deferred
                    boolean direct = true;
                    MetadataField mf = null;
                    // Only complex fields have a nesting mode: JSONIFY, RAWDATA and FLATTEN are
                    // mapped here, and any other mode is deferred.
                    if (nm instanceof MetadataField) {
                        mf = (MetadataField) nm;
                        NestingMode mode = mf.resolveMode(builder.schemaFormat, builder.arrayNormalizationThreshold, origin.isKey());
                        switch (mode) {
                            case JSONIFY:
                            case RAWDATA:
                            case FLATTEN:
                                direct = true;
                                break;
                            default:
                                direct = false;
                                break;
                        }
                    }
                    if (direct) {
                        if (mf != null) {
                            // A complex field with a simple variant child maps to that child as a
                            // simple column; with none, flag 32768 is set and the whole field
                            // becomes a complex family.
                            MetaNode value = mf.findVariantChild(ColumnType.simpleOrdinal);
                            if (value == null) {
                                cm.setFlag(32768);
                                new MetaFamilyComplex(this, mf, ord, origin, 0, cm);
                                continue;
                            }
                            new MetaFamilySimple(this, value, ord, origin, NodeKind.FIELD, cm);
                            continue;
                        }
                        new MetaFamilySimple(this, nm, ord, origin, NodeKind.FIELD, cm);
                        continue;
                    }
                    // The ordinal taken above is given back, so deferred columns are numbered
                    // after all the direct ones in the next loop.
                    ord--;
                    deferredColumns.add(cm);
                    deferredNodes.add(nm);
                    continue;
                }
                FieldOrigin origin = FieldOrigin.FIELD;
                if (cm.getKeyIndex() >= 0)
                    origin = path != null && !cm.path.startsWith(path) ? FieldOrigin.INHERITED : FieldOrigin.PRIMARY;
                // Jsonified or raw columns always become complex families, so their node must be a
                // MetadataField or the cast throws ClassCastException.
                new MetaFamilyComplex(this, (MetadataField) nm, ord, origin, 0, cm);
            }
            // The node kept when the column was deferred must be a MetadataField.
            for (ColumnMetadata cm : deferredColumns) {
                ord++;
                // deferredNodes was filled in step with deferredColumns, so taking the head pairs
                // each column with its node.
                MetaNode nm = deferredNodes.remove(0);
                FieldOrigin origin = FieldOrigin.FIELD;
                if (cm.getKeyIndex() >= 0)
                    origin = path != null && !cm.path.startsWith(path) ? FieldOrigin.INHERITED : FieldOrigin.PRIMARY;
                MetaNode value = ((MetadataField) nm).findVariantChild(ColumnType.simpleOrdinal);
                if (value == null) {
                    cm.setFlag(32768);
                    new MetaFamilyComplex(this, (MetadataField) nm, ord, origin, 0, cm);
                    continue;
                }
                new MetaFamilySimple(this, value, ord, origin, NodeKind.FIELD, cm);
            }
        }
        for (MetaNode nm : table.getChildren()) {
            boolean skip;
            // With the schema tool, stored nodes that are neither new nor detached get no family
            // here and use no ordinal. collectNested only queues the node and the complex
            // descendants whose subtrees hold new children.
            if (usesSchemaTool && !nm.isNew() && !nm.isDetached()) {
                collectNested(nm, 1);
                skip = true;
            } else {
                ord++;
                skip = builder.isColumnSkipped(nm);
            }
            if (skip)
                continue;
            FieldOrigin origin = originFor(nm);
            boolean direct = true;
            MetadataField mf = null;
            if (nm instanceof MetadataField) {
                mf = (MetadataField) nm;
                NestingMode mode = mf.resolveMode(builder.schemaFormat, builder.arrayNormalizationThreshold, origin.isKey());
                switch (mode) {
                    case JSONIFY:
                    case RAWDATA:
                    case FLATTEN:
                        direct = true;
                        break;
                    default:
                        direct = false;
                        break;
                }
            }
            if (direct) {
                if (mf != null) {
                    // Unlike context columns, a direct complex child becomes a complex family
                    // without looking for a simple variant child.
                    new MetaFamilyComplex(this, mf, ord, origin, 0, null);
                    continue;
                }
                new MetaFamilySimple(this, nm, ord, origin, NodeKind.FIELD, null);
                continue;
            }
            ord--;
            deferredFields.add((MetadataField) nm);
        }
        int next = renumber(ord);
        pending.clear();
        // only one of unwinding and normalizing may be used per table
        for (MetadataField mf : deferredFields) {
            next++;
            FieldOrigin origin = originFor(mf);
            NestingMode mode = mf.resolveMode(builder.schemaFormat, builder.arrayNormalizationThreshold, origin.isKey());
            switch (mode) {
                case UNWIND:
                    // A second UNWIND field, or an UNWIND after a NORMALIZE, throws error 9923
                    // with the field path, its type, the two mode names and the path of its parent
                    // or table. Any number of NORMALIZE fields is allowed as long as none unwinds.
                    if (unwound) {
                        throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger) null,
                                (Throwable) null, 9923,
                                new Object[]{mf.getPath2(), mf.nodeType, "UNWOUND",
                                ((MetadataNode) (mf.parent == null ? mf.table : mf.parent)).getPath2(), "UNWOUND"});
                    }
                    if (normalized) {
                        throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger) null,
                                (Throwable) null, 9923,
                                new Object[]{mf.getPath2(), mf.nodeType, "UNWOUND",
                                ((MetadataNode) (mf.parent == null ? mf.table : mf.parent)).getPath2(), "NORMALIZED"});
                    }
                    unwound = true;
                    break;
                case NORMALIZE:
                    if (unwound) {
                        throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger) null,
                                (Throwable) null, 9923,
                                new Object[]{mf.getPath2(), mf.nodeType, "NORMALIZED",
                                ((MetadataNode) (mf.parent == null ? mf.table : mf.parent)).getPath2(), "UNWOUND"});
                    }
                    normalized = true;
                    break;
                default:
                    break;
            }
            new MetaFamilyComplex(this, mf, next, origin, 0, null);
        }
        int level = renumber(next);
        // Pending fields are handled in insertion order, and each call first registers any missing
        // ancestors.
        for (PendingNode pending : pendingComplex) {
            level = registerNested((MetadataField) pending.node, level, pending.depth);
        }
        builder.pendingNodes.put(node, this);
    }

    /**
     * Gives mf and any unregistered ancestors complex families, outermost first, and returns the
     * last ordinal used. Each family takes the next ordinal and a depth one less per level up.
     * Example: with pending C at depth 2 under top-level B and level 5, B gets ordinal 6 at depth
     * 1 under this table, then C gets 7 under the family held for B. A null or already registered
     * field ends the climb.
     */
    private int registerNested(MetadataField mf, int ord, int depth) {
        if (mf == null || builder.pendingNodes.containsKey(mf))
            return ord;
        ord = registerNested(mf.parent, ord, depth - 1);
        // Checked again once the ancestors are done, so mf gets at most one family.
        if (!builder.pendingNodes.containsKey(mf))
            new MetaFamilyComplex(mf.parent == null ? this : builder.pendingNodes.get(mf.parent), mf, ++ord, FieldOrigin.DONT_EVEN_TRY, depth, null);
        return ord;
    }

    /**
     * Returns whether mf's subtree holds a new child of a field that is neither NORMALIZE nor
     * UNWIND, and queues each complex field where that holds, with its depth. It returns false
     * when there is no connection or the node is simple.
     */
    private boolean collectNested(MetaNode mf, int depth) {
        if (builder.connection == null)
            return false;
        if (!mf.isComplex())
            return false;
        boolean dirty = false;
        var dmf = (MetadataField) mf;
        var mode = dmf.resolveMode(builder.schemaFormat, builder.arrayNormalizationThreshold, false);
        boolean noncat = mode != NestingMode.NORMALIZE && mode != NestingMode.UNWIND;
        // Every child is visited even after dirty becomes true, so all qualifying descendants are
        // queued.
        for (var n : dmf.getChildren()) {
            dirty |= n.isNew() && noncat;
            dirty |= collectNested(n, depth + 1);
        }
        if (dirty)
            pendingComplex.add(new PendingNode(depth, dmf));
        return dirty;
    }
}
