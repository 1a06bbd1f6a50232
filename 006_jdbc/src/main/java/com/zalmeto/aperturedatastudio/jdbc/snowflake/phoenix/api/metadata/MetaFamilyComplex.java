package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * One family per complex field. The constructor chooses how the field is stored (JSON text, raw
 * data, flattened into the parent, a joined table, or unwound into the parent) and builds all its
 * members at once.
 */
class MetaFamilyComplex extends MetaFamily
{
    /*-----------------------------------------------------------------------------------
    Types
    -----------------------------------------------------------------------------------*/
    enum Timing
    {
        /**
         * Now creates the member on the spot and Later puts it on the parent's pending list. Never
         * is handled like Now in the switch that consumes it, so the member is made in the same family.
         */
        Now, Later, Never
    }


    /*-----------------------------------------------------------------------------------
    Constructors
    -----------------------------------------------------------------------------------*/
    MetaFamilyComplex(MetaFamily parentFamily, MetadataField complex, int index, FieldOrigin origin, int level, ApiException exception)
    {
        // A negative index is stored as its absolute value with the negative flag set; flattened
        // list copies pass -1, -2, ... this way. The exception must be null, a ComplexContext or a
        // ColumnMetadata, because any other kind fails the cast.
        super(parentFamily.builder, parentFamily, index < 0? -index : index, index < 0, complex, origin, exception instanceof ComplexContext? null : (ColumnMetadata)exception);
        this.contextId = exception == null? null : exception.contextId;
        this.unwound = null;

        boolean beta = builder.session.usesSchemaTool();

        AsyncLogger logBuilder = builder.logBuilder;
        if (logBuilder.isFinestLoggable())
        {
            logBuilder.startLogMessage();
            logBuilder.addLogPair("parent", parentFamily.node.toString());
            logBuilder.addLogPair("complex", complex.name);
            logBuilder.addLogPair("path", complex.typeRef.toString());
            logBuilder.addLogPair("index", index);
            logBuilder.addLogPair("key", origin.toString());
            logBuilder.addLogPair("depth", level);

            if (exception != null)
            {
                logBuilder.addSection(exception instanceof ComplexContext ? "cxt" : "cxc");
                logBuilder.addText(exception.toString());
                logBuilder.endSection();
            }

            logBuilder.log(Level.FINEST, "MetaFamilyComplex");
        }

        // Determine how to render this complex data item
        NestingMode mode;
        // A context's own mapping overrides everything else. Past the configured schema depth the
        // field is always turned into JSON, whatever its type.
        if (exception instanceof ComplexContext)
        {
            mode = ((ComplexContext)exception).getMappingType();
        }
        else if (level > builder.schemaDepth)
        {
            mode = NestingMode.JSONIFY;
        }
        else
        {
            mode = complex.resolveMode(builder.schemaFormat, builder.arrayNormalizationThreshold, this.origin.isKey());
        }


        // Handle shrouded nodes
        if (exception != null)
        {
            // Resolve children of shrouded complex node
            if (exception instanceof ComplexContext)
            {
                // Shrouded complex node
                ComplexContext context = (ComplexContext)exception;
                // A shrouded complex node gets its own member list and takes its destiny from the
                // context, not from the mode chosen above.
                children = new LinkedList<MetaFamily>();
                destiny = context.getDestiny();
                parentFamily.addChild(this);

                // Create a node for each column found in this shrouded structure
                MetaObject root = complex.getRoot();
                for (ColumnMetadata column : context)
                {
                    // Context columns whose path does not resolve under the root are skipped and
                    // use no index.
                    MetaNode element = column.path.resolve(root, false);
                    if (element == null) continue;
                    index++;
                    // Marking an exact match as not new makes the children loop below skip it when
                    // the schema tool is in use, so it is not created twice.
                    if (element.typeRef.equals(column.path)) element.setNew(false);

                    // Set the destiny of this field
                    if (column.isPosition())
                    {
                        // Create a hierarchy variable column for this "position" field
                        new MetaFamilySimple(this, element, index, FieldOrigin.INHERITED, column.isHierarchy() ? NodeKind.HIERARCHY : NodeKind.POSITION, column);
                    }
                    else
                    {
                        // An ordinal over a complex element is stored as JSON, the same way as a
                        // jsonified column.
                        boolean isOrdinal = (element.isComplex() && column.path.getType() == ColumnType.simpleOrdinal);
                        FieldOrigin elementOrigin = FieldOrigin.FIELD;
                        // A key column is PRIMARY when it lies under the context path and
                        // INHERITED when it comes from above it.
                        if (column.getKeyIndex() >= 0)
                        {
                            // This is a synthetic key
                            elementOrigin = (column.path == null || column.path.startsWith(context.path) ? FieldOrigin.PRIMARY : FieldOrigin.INHERITED);
                        }

                        if (column.isJsonified() || isOrdinal)
                        {
                            // Create a variable for this externally deferred JSON column
                            new MetaFamilySimple(this, element, index, elementOrigin, NodeKind.JSONIFIED, column);
                        }
                        else if (column.isRawData())
                        {
                            // Create a variable for this externally deferred RAWDATA column
                            new MetaFamilySimple(this, element, index, elementOrigin, NodeKind.RAWDATA, column);
                        }
                        else
                        {
                            // Create a variable for this external simple column
                            new MetaFamilySimple(this, element, index, elementOrigin, NodeKind.FIELD, column);
                        }
                    }
                }

                // Create children
                for (MetaNode child : complex.getChildren())
                {
                    // Choose to include or exclude this column from the destination table
                    if (beta && !child.isNew() || builder.isColumnSkipped(child)) continue;

                    if (child.isComplex())
                    {
                        // Create a complex type column
                        MetadataField id = (MetadataField)child;
                        // The index keeps counting from where the context columns stopped, so the
                        // children are numbered after them.
                        index++;
                        new MetaFamilyComplex(this, id, index, FieldOrigin.FIELD, level+1, null);
                    }
                    else
                    {
                        // Create a simple type column
                        index++;
                        new MetaFamilySimple(this, child, index, FieldOrigin.FIELD, NodeKind.FIELD, null);
                    }
                }

                // Defer this as a post-parsing operation
                while (builder.deferredNodes.size() <= level) builder.deferredNodes.add(new LinkedList<MetaFamily>());
                // The loop above grows the list to level+1 entries so get(level) is valid. For
                // example, level 2 with an empty list adds three lists.
                builder.deferredNodes.get(level).add(this);
            }
            else
            {
                // Shrouded externally-mapped node
                ColumnMetadata column = (ColumnMetadata)exception;
                // An externally mapped shrouded node is a leaf with no members, stored as raw data
                // or JSON as its column says.
                children = null;
                destiny = column.isRawData() ? NodeKind.RAWDATA : NodeKind.JSONIFIED;
                parentFamily.addChild(this);
            }

            // Register this node to be resolved in the post-parsing phase
            builder.pendingNodes.put(node, this);
            // Shrouded nodes are registered and stop here, so they take no part in the mode switch
            // or the JSON copy below.
            return;
        }


            // Contract the depth of the adjacency list only when required
        children = (mode == NestingMode.NORMALIZE || mode == NestingMode.UNWIND ? new LinkedList<MetaFamily>() : null);

        // Only NORMALIZE and UNWIND give this family a member list; the other modes leave it null.
        switch (mode)
        {
            // JSON and raw data each become a single leaf column in the parent.
            case JSONIFY:
                // Choose a destiny and assign the position in the parent family
                destiny = NodeKind.JSONIFIED;
                parentFamily.addChild(this);
                break;

            case RAWDATA:
                // Choose a destiny and assign the position in the parent family
                destiny = NodeKind.RAWDATA;
                parentFamily.addChild(this);
                break;

            // Flattening adds columns straight to the parent family, so this family takes the
            // parent's destiny.
            case FLATTEN:
                // Flatten the sub-tree into the parent family
                destiny = parentFamily.destiny;

                // Choose a contraction mechanism
                if (complex.nodeType == TypeKind.LIST)
                {
                    // A contraction of an array is a unitary operation
                    MetaNode element = complex.childAt(0);
                    int arrayLength = complex.getArrayLength();
                    // A list with no fixed length uses its size, and at least one copy is always
                    // made. For example, length 0 and size 3 gives copies 1 to 3, and length 0 and
                    // size 0 gives one copy.
                    if (arrayLength == 0) arrayLength = Math.max(1, complex.getArraySize());
                    if (element instanceof NativeField)
                    {
                        // Create a column in the parent family for each element of this list
                        for (int a=1; a<=arrayLength; a++)
                        {
                            NativeField column = (NativeField) element.duplicateAtIndex(builder.columnNames, true, a);
                            // The negative index marks each column as a list copy. A key origin on
                            // the list passes to every copy.
                            new MetaFamilySimple(parentFamily, column, -a, this.origin.isKey() ? this.origin : originFor(column), NodeKind.FIELD, null);
                        }
                    }
                    else
                    {
                        // Create a complex family in the parent family for each element of this list
                        for (int a=1; a<=arrayLength; a++)
                        {
                            MetadataField subComplex = (MetadataField) element.duplicateAtIndex(builder.columnNames, true, a);
                            new MetaFamilyComplex(parentFamily, subComplex, -a, this.origin.isKey() ? this.origin : originFor(subComplex), level + 1, null);
                        }
                    }

                    // Create complex columns from this structured element
                    addComplexChildren(parentFamily, complex, 1);
                }
                else
                {
                    // A root contraction of nested obejcts merges into the parent family
                    int index2 = -1;
                    // index2 counts every child, including skipped ones, so skipped columns leave
                    // gaps in the positions. Deferred children give their slot back.
                    for (MetaNode child : complex.getChildList())
                    {
                        index2++;
                        if (builder.isColumnSkipped(child)) continue;

                        // Choose to include or exclude this column from the destination table
                        if (beta && !child.isNew()) continue;


                        // A key origin on this field overrides the child's own origin.
                        FieldOrigin keySelector = this.origin;
                        if (!keySelector.isKey()) keySelector = originFor(child);
                        MetadataField subComplex = null;
                        Timing timing = Timing.Now;
                        if (child instanceof MetadataField)
                        {
                            // Determine if this sub-field is sufficiently nested to set free immediately
                            subComplex = (MetadataField)child;
                            NestingMode subMode = subComplex.resolveMode(builder.schemaFormat, builder.arrayNormalizationThreshold, keySelector.isKey());
                            // Children that stay in the parent's own table are created now. Those
                            // that need their own table or unwinding wait on the parent's pending
                            // list with this level.
                            timing = (subMode == NestingMode.JSONIFY || subMode == NestingMode.RAWDATA || subMode == NestingMode.FLATTEN ? Timing.Now : Timing.Later);
                        }
                        else
                        {
                            // Determine if this sub-field is sufficiently simple that it must belong in the same family
                            if (isNeverDeferred(complex))
                                timing = Timing.Never;
                        }

                        switch (timing)
                        {
                            case Now:
                            case Never:
                                // Create a collapsed column in the same external table
                                if (subComplex == null)
                                    new MetaFamilySimple(parentFamily, child, index2, keySelector, NodeKind.FIELD, null);
                                else
                                    new MetaFamilyComplex(parentFamily, subComplex, index2, keySelector, level + 1, null);
                                break;

                            case Later:
                                // Defer the parsing of this sub-field
                                index2--;
                                parentFamily.pending.add(new PendingNode(level, child));
                                break;
                        }
                    }
                }

                break;

            case NORMALIZE:
                MetaNode element0;

                // Templatize a new complex object mapped as an external join table
                if (complex.getChildCount() == 0)
                {
                    // A collection with no element falls back to JSON in the parent.
                    destiny = NodeKind.JSONIFIED;
                    parentFamily.addChild(this);
                    break;
                }

                // Create an external join table
                destiny = NodeKind.NORMALIZED;
                // The join table is a sibling of the parent's table, so it is added to the
                // grandparent family.
                parentFamily.parent.addChild(this);

                // Defer this as a post-parsing operation
                while (builder.deferredNodes.size() <= level) builder.deferredNodes.add(new LinkedList<MetaFamily>());
                builder.deferredNodes.get(level).add(this);

                // Create columns for the primary keys in the parent family that are inherited by this external family
                index = 0;
                // Numbering restarts at 0 for the new table. Every key column of the parent is
                // copied first so rows can be joined back.
                for (MetaFamily series : parentFamily.children)
                {
                    if (!series.origin.isKey()) continue;

                    // Create an external column as a copy of the parent column
                    if (series.destiny == NodeKind.POSITION || series.destiny == NodeKind.HIERARCHY)
                        new MetaFamilySimple(this, (MetaNode) series.node, index++, FieldOrigin.INHERITED, series.destiny, null);
                    else if (series.node instanceof NativeField)
                        new MetaFamilySimple(this, (NativeField) series.node, index++, FieldOrigin.INHERITED, NodeKind.FIELD, null);
                    else
                        new MetaFamilyComplex(this, (MetadataField) series.node, index++, FieldOrigin.INHERITED, level+1, null);
                }

                // Recreate legacy-style hierarchy variables
                if (builder.legacyVirtualKeys && complex.nodeType == TypeKind.LIST
                    && (parent.getKind() == MetaKind.TABLE || parent.getKind() == MetaKind.COMPLEX))
                {
                    // Find the first list element in the hierarchy above
                    MetadataField parentList = null;
                    // Walks up from the list's owner to the nearest enclosing list. parentList
                    // stays null when there is none, and then no parent counter is added.
                    for (parentList=complex.parent; parentList != null; parentList=parentList.parent)
                    {
                        if (parentList.nodeType == TypeKind.LIST) break;
                    }
                    if (parentList != null)
                    {
                        NativeField column = builder.createHierarchyColumn(builder.target, parentList);
                        column.setPosition(true);
                        column.setExternalId(true);
                        column.setNullable(false);
                        column.typeRef = new MetaPath(parentList.typeRef, 0, ColumnType.hierarchyOrdinal);
                        new MetaFamilySimple(this, column, index++, FieldOrigin.INHERITED, NodeKind.HIERARCHY, null);
                    }

                    // Create a counter column for this list for legacy purpose
                    NativeField column = builder.createHierarchyColumn(builder.target, complex);
                    column.setPosition(true);
                    column.setExternalId(true);
                    column.setNullable(false);
                    column.typeRef =  new MetaPath(complex.typeRef, 0, ColumnType.hierarchyOrdinal);
                    new MetaFamilySimple(this, column, index++, FieldOrigin.FIELD, NodeKind.HIERARCHY, null);
                }

                // Create columns for the wide fields
                List<List<MetaNode>> paths = complex.getRoot().getFieldGroups(builder.session, false);
                Set<MetaNode> widePaths = new HashSet<MetaNode>();
                // Every node on any path found from the root counts as wide, even when its own
                // wide flag is off.
                for (List<MetaNode> path : paths) widePaths.addAll(path);
                for (MetaFamily series : parentFamily.children)
                {
                    // Attach this external column
                    if (series.node instanceof NativeField)
                    {
                        NativeField wide = (NativeField)series.node;
                        // Key columns were already copied above, so only non-key columns are taken
                        // here.
                        boolean selectThis = (!series.origin.isKey() && wide.isWide());

                        if (!selectThis && !series.origin.isKey() && widePaths.contains(wide)) selectThis = true;
                        if (selectThis) new MetaFamilySimple(this, wide, index++, FieldOrigin.FIELD, NodeKind.FIELD, null);
                    }
                }

                // Create columns for all the primary and/or foreign keys in this complex object
                element0 = complex.childAt(0);
                // A key origin on this field passes to the element; otherwise the element's own
                // origin is used.
                FieldOrigin keySelector = this.origin.isKey()? this.origin : originFor(element0);
                switch (complex.nodeType)
                {
                    case LIST:
                        // Create a position column
                        new MetaFamilySimple(this, element0, index++, FieldOrigin.ADDED, NodeKind.POSITION, null);

                        // A list gets a position column ahead of its element. A set gets only its
                        // element, and a map gets a key and then a value.
                        if (element0 instanceof NativeField)
                            new MetaFamilySimple(this, element0, index++, keySelector, NodeKind.FIELD, null);
                        else
                            new MetaFamilyComplex(this, (MetadataField)element0, index++, keySelector, level+1, null);

                        // Create complex columns from this structured element
                        addComplexChildren(this, complex, index);
                        break;

                    case SET:
                        // Create an element column
                        if (element0 instanceof NativeField)
                            new MetaFamilySimple(this, complex.childAt(0), index++, FieldOrigin.ADDED, NodeKind.FIELD, null);
                        else
                            new MetaFamilyComplex(this, (MetadataField)complex.childAt(0), index++, FieldOrigin.ADDED, level+1, null);
                        break;

                    case MAP:
                        // Create a key column
                        if (element0 instanceof NativeField)
                            new MetaFamilySimple(this, element0, index++, FieldOrigin.ADDED, NodeKind.KEY, null);
                        else
                            new MetaFamilyComplex(this, (MetadataField)element0, index++, FieldOrigin.ADDED, level+1, null);

                        // Create a value column
                        MetaNode element1 = complex.childAt(1);
                        if (element1 instanceof NativeField)
                            new MetaFamilySimple(this, element1, index++, keySelector, NodeKind.VALUE, null);
                        else
                            new MetaFamilyComplex(this, (MetadataField)element1, index++, keySelector, level+1, null);
                        break;

                    case UDT:
                        // Create a column for each named element
                        for (MetaNode child : complex.getChildList())
                        {
                            if (child instanceof NativeField) new MetaFamilySimple(this, child, index++, FieldOrigin.FIELD, NodeKind.FIELD, null);
                            else new MetaFamilyComplex(this, (MetadataField)child, index++, FieldOrigin.FIELD, level + 1, null);
                        }
                        break;

                    default:
                        // Only list, set, map and user-defined types can be normalized; any other
                        // type is an error.
                        throw PhoenixErrorFactory.createErrorWithArgs(9943, new Object[]{NestingMode.NORMALIZE.toString(), complex.getPath2() +" "+complex.nodeType });
                }

                // At this point index counts the members numbered above.
                setChildCount(index);
                break;

            case UNWIND:
                // Flatten the sub-tree into the parent family
                parentFamily.destiny = NodeKind.UNWOUND;
                parentFamily.unwound = complex;
                destiny = NodeKind.UNWOUND;

                // Create columns for all the temporary elements of this complex object
                element0 = complex.childAt(0);
                // Unlike NORMALIZE, the key origin comes from the parent family, because the
                // columns live there.
                keySelector = parentFamily.origin.isKey()? parentFamily.origin : originFor(element0);
                index = 0;
                switch (complex.nodeType)
                {
                    case LIST:
                        // Create a position column
                        new MetaFamilySimple(parentFamily, element0, index++, FieldOrigin.APPENDED, NodeKind.POSITION, null);

                        if (element0 instanceof NativeField)
                            new MetaFamilySimple(parentFamily, element0, index++, keySelector, NodeKind.FIELD, null);
                        else
                            new MetaFamilyComplex(parentFamily, (MetadataField)element0, index++, keySelector, level+1, null);

                        // Create complex columns from this structured element that are maintained within the source family
                        addComplexChildren(parentFamily, complex, index);
                        break;

                    case SET:
                        // Create an element column
                        if (element0 instanceof NativeField)
                            new MetaFamilySimple(parentFamily, element0, index++, FieldOrigin.APPENDED, NodeKind.FIELD, null);
                        else
                            new MetaFamilyComplex(parentFamily, (MetadataField)element0, index++, FieldOrigin.APPENDED, level+1, null);
                        break;

                    case MAP:
                        // Create a key column
                        if (element0 instanceof NativeField)
                            new MetaFamilySimple(parentFamily, element0, index++, FieldOrigin.APPENDED, NodeKind.KEY, null);
                        else
                            new MetaFamilyComplex(parentFamily, (MetadataField)element0, index++, FieldOrigin.APPENDED, level+1, null);

                        // Create a value column
                        MetaNode element1 = complex.childAt(1);
                        if (element1 instanceof NativeField)
                            new MetaFamilySimple(parentFamily, element1, index++, keySelector, NodeKind.VALUE, null);
                        else
                            new MetaFamilyComplex(parentFamily, (MetadataField)element1, index++, keySelector, level+1, null);
                        break;

                    default:
                        // Only lists, sets and maps can be unwound; user-defined types raise the
                        // error.
                        throw PhoenixErrorFactory.createErrorWithArgs(9943, new Object[]{NestingMode.UNWIND.toString(), complex.getPath2() + " " + complex.nodeType});
                }
                break;

            default:
                // An unhandled mode leaves destiny null, which also skips the JSON copy below.
                destiny = null;
                break;
        }

        // Register this node to be resolved in the post-parsing phase
        builder.pendingNodes.put(node, this);


        if (builder.jsonColumns)
        {
            // With JSON columns on, a field directly under an object that is stored structurally
            // also gets a JSON copy in the parent. JSON and raw-data fields are already single
            // columns.
            if (parent.node instanceof MetaObject) if (destiny != null) if (destiny != NodeKind.JSONIFIED) if (destiny != NodeKind.RAWDATA)
            {
                // Add a JSONIFIED copy of this family to the parent family
                MetaFamily leg = new MetaFamilyComplex(this);
                parentFamily.addChild(leg);
                // The copy has its own node, so it gets its own pending entry.
                builder.pendingNodes.put(leg.node, leg);
            }
        }
    }

    /**
     * Builds the JSON twin of source under the same parent and index; the caller must add it to
     * the parent. The member list is shared with source, not copied.
     */
    private MetaFamilyComplex(MetaFamilyComplex source)
    {
        super(source.builder, source.parent, source.index, source.negative, copyNodeOf(source), source.origin, null);
        this.children = source.children;
        this.unwound = null;
        this.destiny = NodeKind.JSONIFIED;
        this.contextId = null;
        this.pending = null;
    }

    /**
     * The copy keeps the source path.
     */
    private static MetadataField copyNodeOf(MetaFamily source)
    {
        MetadataField node = (MetadataField)source.node;

        return node.copyWithPath(source.builder.columnNames, false, node.typeRef);
    }


    /*-----------------------------------------------------------------------------------
    Methods
    -----------------------------------------------------------------------------------*/
    @Override
    protected MetaKind getKind() { return MetaKind.COMPLEX; }

}
