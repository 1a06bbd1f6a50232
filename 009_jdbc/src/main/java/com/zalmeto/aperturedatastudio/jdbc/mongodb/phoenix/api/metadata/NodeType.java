package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/** Kinds of metadata nodes, with the column role each one maps to, if any */
enum NodeType {
    PACKAGE, TABLE, FIELD, JSONIFIED(ColumnRole.JSONIFY), RAWDATA(ColumnRole.RAWDATA), NORMALIZED(ColumnRole.NORMALIZE), UNWOUND(ColumnRole.UNWIND),
    FLATTENED(ColumnRole.FLATTEN), POSITION, HIERARCHY, KEY, VALUE, INDEX;
    /**
     * Null for node types built with the no-argument constructor, such as PACKAGE or KEY.
     */
    private ColumnRole flag;
    /** Constructor for types without a column role */
    NodeType() { }
    NodeType(ColumnRole flag) { this.flag = flag; }
    public ColumnRole getTableType() { return flag; }
}
