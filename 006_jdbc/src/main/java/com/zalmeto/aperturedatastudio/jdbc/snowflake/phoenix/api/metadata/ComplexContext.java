package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A configured mapping of one complex field of an object: which object (objectName) and field
 * (path) it applies to, and how the field is mapped (the nesting mode: normalized into its own
 * table, unwound into the parent, flattened, kept as JSON or raw data), with the column mappings
 * configured inside it.
 */
public class ComplexContext extends ApiException implements Iterable<ColumnMetadata> {

    /** Name of the object (table) the field belongs to. */
    String objectName;

    /** Path of the complex field within the object; may be retyped to a variant alternative. */
    MetaPath path;

    /** Id of the context this one is nested in; null at the top level. */
    String owner;

    /** Path of the list field unwound into the table, when the context unwinds one; else null. */
    MetaPath unwindPath;

    private final NestingMode mappingType;

    private final List<ColumnMetadata> columns = new ArrayList<>();

    public ComplexContext(String contextId, String objectName, MetaPath path, NestingMode mappingType) {
        this.contextId = contextId;
        this.objectName = objectName;
        this.path = path;
        this.mappingType = mappingType;
    }

    public String getObjectName() {
        return objectName;
    }

    public MetaPath getPath() {
        return path;
    }

    public void addColumn(ColumnMetadata column) {
        columns.add(column);
    }

    /** The column mappings configured inside the context, in configuration order. */
    @Override
    public Iterator<ColumnMetadata> iterator() {
        return columns.iterator();
    }

    public NestingMode getMappingType() {
        return mappingType;
    }

    /** The kind of node the mapped field becomes, following its nesting mode. */
    public NodeKind getDestiny() {
        if (mappingType == null) {
            return NodeKind.FIELD;
        }
        switch (mappingType) {
            case JSONIFY:
                return NodeKind.JSONIFIED;
            case RAWDATA:
                return NodeKind.RAWDATA;
            case UNWIND:
                return NodeKind.UNWOUND;
            case FLATTEN:
                return NodeKind.FLATTENED;
            case NORMALIZE:
                return NodeKind.NORMALIZED;
            default:
                return NodeKind.FIELD;
        }
    }

    @Override
    public String toString() {
        return "[cxt=" + contextId + "][object=" + objectName + "][path=" + path + "][mode=" + mappingType + ']';
    }
}
