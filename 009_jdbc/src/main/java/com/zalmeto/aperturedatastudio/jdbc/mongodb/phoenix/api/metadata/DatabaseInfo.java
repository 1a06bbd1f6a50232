package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A schema of the schema map: the tables built from one metadata store, and the reports
 * (procedures) of the store, loaded on first use.
 */
public class DatabaseInfo extends AbstractColumn {

    final MetaMap metaMap;
    final MetaObjectStore store;
    /** The map's primary (default, writable) schema. */
    public boolean primary;
    private boolean nativeSchema;
    private TableMeta[] tables = new TableMeta[0];
    private HashMap<String, TableMeta> tablesByName = new HashMap<>();
    private List<MetaReport> reports;
    private Runnable reportLoader;

    public DatabaseInfo(MetaMap metaMap, MetaObjectStore store, boolean primary) {
        this.metaMap = metaMap;
        this.store = store;
        this.primary = primary;
    }

    public boolean isNative() {
        return nativeSchema;
    }

    public void setNative(boolean nativeSchema) {
        this.nativeSchema = nativeSchema;
    }

    /** The schema map the schema belongs to. */
    public MetaMap getOwner() {
        return metaMap;
    }

    public MetaObjectStore getStore() {
        return store;
    }

    public void setTables(ArrayList<TableMeta> list) {
        tables = list.toArray(new TableMeta[list.size()]);
        tablesByName = new HashMap<>(list.size() + 30);
        for (TableMeta table : tables) {
            tablesByName.put(table.getName(), table);
        }
    }

    public List<TableMeta> getTables() {
        return Arrays.asList(tables);
    }

    public int getTableCount() {
        return tables.length;
    }

    public TableMeta getTable(int i) {
        return tables[i];
    }

    public TableMeta getTable(String tableName) {
        return tablesByName.get(tableName);
    }

    /** The runnable fills the reports on the first getReports(). */
    public void setReportLoader(Runnable loader) {
        this.reportLoader = loader;
    }

    public void setReports(List<MetaReport> reports) {
        this.reports = reports;
    }

    /** The schema's reports; empty when the store offers none. */
    public List<MetaReport> getReports() {
        if (reports == null && reportLoader != null) {
            Runnable r = reportLoader;
            reportLoader = null;
            r.run();
        }
        if (reports == null) {
            reports = new ArrayList<>();
        }
        return reports;
    }

    @Override
    public String toString() {
        return name + " (" + (store == null ? null : store.name) + ')';
    }
}
