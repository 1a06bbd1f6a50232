package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * The relation between a parent table and a child table of the same object whose primary key
 * starts with the parent's primary key (MetaMapBuilder.buildRelationships). Key position i pairs
 * the parent's key column i with the child's key column i.
 */
public class TableRelation extends AbstractColumn {

    final MetaMap metaMap;
    private final ChildRelation relationship;
    private final TableMeta parentTable;
    private final TableMeta childTable;
    private final ColumnMetadata2[] parentKeys;
    private final ColumnMetadata2[] childKeys;

    public TableRelation(MetaMap metaMap, ChildRelation relationship, TableMeta parentTable, TableMeta childTable,
            ColumnMetadata2[] childKeys) {
        this.metaMap = metaMap;
        this.relationship = relationship;
        this.parentTable = parentTable;
        this.childTable = childTable;
        this.childKeys = childKeys;
        this.parentKeys = parentTable.getPrimaryKeyColumns();
        this.name = relationship.getName();
    }

    public ChildRelation getRelationship() {
        return relationship;
    }

    /** The parent table. */
    public TableMeta getLeftMeta() {
        return parentTable;
    }

    /** The child table. */
    public TableMeta getRightMeta() {
        return childTable;
    }

    /** A parent row leads to its child rows. */
    public boolean appliesForward() {
        return true;
    }

    /** A child row leads back to its parent row when the relation is navigable (canNavigate). */
    public boolean appliesBackward() {
        return relationship.isRequired();
    }

    /** The number of key columns the two tables share. */
    public int getKeyCount() {
        return relationship.getKeyCount();
    }

    public ColumnMetadata2 getParentKeyColumn(int i) {
        return parentKeys[i];
    }

    public ColumnMetadata2 getChildKeyColumn(int i) {
        return childKeys[i];
    }

    /** The child's last key column taken over from the parent. */
    public ColumnMetadata2 getLinkColumn() {
        return childKeys[getKeyCount() - 1];
    }

    /** The child's own last key column (the position in the parent's array), else the link column. */
    public ColumnMetadata2 getIndexColumn() {
        return childKeys[childKeys.length - 1];
    }

    /** The key position pairing the parent column with the child column; -1 when none does. */
    public int keyIndex(ColumnMetadata2 parentColumn, ColumnMetadata2 childColumn) {
        for (int i = 0, n = getKeyCount(); i < n; i++) {
            if (parentKeys[i] == parentColumn && childKeys[i] == childColumn) {
                return i;
            }
        }
        return -1;
    }
}
