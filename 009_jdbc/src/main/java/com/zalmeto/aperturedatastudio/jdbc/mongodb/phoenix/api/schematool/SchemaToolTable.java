package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A table of the schema tool: its columns and, for a table made from nested values, the path of
 * the values it normalizes (normal base; null for a top-level table).
 */
public class SchemaToolTable extends SchemaToolObject {

    protected final Schema schema;
    protected final SchemaToolService service;
    protected String normalBase;
    protected boolean expandable = true;
    private final ArrayList<SchemaToolColumn> columns = new ArrayList<SchemaToolColumn>();

    public SchemaToolTable(String nativeName, Schema schema, SchemaToolService service, boolean upperCaseNames) {
        super(nativeName, upperCaseNames);
        this.schema = schema;
        this.service = service;
    }

    public String getNormalBase() {
        return normalBase;
    }

    public boolean isTopLevel() {
        return normalBase == null;
    }

    public boolean usesNativeName() {
        return useNativeName;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setEnabled(boolean enabled) {
        mappingDisabled = !enabled;
    }

    public void addColumn(SchemaToolColumn column) {
        columns.add(column);
    }

    public ArrayList<SchemaToolColumn> getColumns() {
        return columns;
    }

    /** The columns defined for this table. */
    public ArrayList<SchemaToolColumn> getDefinedColumns() {
        return columns;
    }

    /** The top-level columns whose values may expand into further tables. */
    public ArrayList<SchemaToolColumn> getChildColumns() {
        return columns;
    }

    public SchemaToolColumn getColumnByNativeName(String nativeName) {
        for (SchemaToolColumn column : columns) {
            if (column.getNativeName().equals(nativeName)) {
                return column;
            }
        }
        return null;
    }

    /** The column, or nested column, of that native or mapped name; null when there is none. */
    public SchemaToolColumn lookupColumn(String name, boolean searchForNativeName) throws PhoenixException {
        for (SchemaToolColumn column : columns) {
            if (name.equals(searchForNativeName ? column.getNativeName() : column.getMappedName())) {
                return column;
            }
            SchemaToolColumn found = column.findDescendant(name, searchForNativeName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The name, or the name with the first free suffix _2, _3, ..., unused as a mapped column name. */
    public String uniqueColumnName(String name) {
        HashSet<String> used = new HashSet<String>();
        for (SchemaToolColumn column : columns) {
            if (column.getMappedName() != null) {
                used.add(column.getMappedName().toUpperCase());
            }
        }
        String candidate = name;
        for (int n = 2; used.contains(candidate.toUpperCase()); n++) {
            candidate = name + "_" + n;
        }
        return candidate;
    }

    public void copyFrom(SchemaToolTable other) {
        copyBaseFrom(other);
        useNativeName = other.useNativeName;
        expandable = other.expandable;
    }

    /** Adds the tables that the child columns expand into, up to maxSchemaDepth, to results. */
    public void expandChildren(AbstractDataAdapter session, Schema schema, int maxSchemaDepth,
            ArrayList<SchemaToolTable> results) {
        for (SchemaToolColumn column : getChildColumns()) {
            column.collectInto(session, schema, this, maxSchemaDepth, results, null);
        }
    }

    /** Adds the tables that the child columns resolve into to results. */
    public void resolveChildren(AbstractDataAdapter session, Schema schema, ArrayList<SchemaToolTable> results) {
        HashSet<String> done = new HashSet<String>();
        for (SchemaToolColumn column : getChildColumns()) {
            column.collectInto(session, schema, this, -1, results, done);
        }
    }
}
