/*
 * Holds a schema's tables and routines, each as an array for index access plus a name map for
 * lookup. Tables are supplied eagerly through setTables. Routines may instead come from a loader
 * that runs on the first routine access and can call setRoutines; if it does not, the schema ends
 * up with no routines.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A schema of a metadata database, holding its tables and routines.
 * 
 */
public class MetaSchema extends BaseMetadata {

    static String footprint = "$Revision$";

    final DatabaseMetadata database;

    final MetaPackage metaPackage;

    private DbTableMeta[] tables;

    private HashMap<String, DbTableMeta> tablesByName;

    private Routine[] routines;

    private HashMap<String, Routine> routinesByName;

    boolean writable;

    boolean nativeSchema;

    /**
     * Pending routine loader; it is cleared before it runs, so it runs at most once.
     */
    private Runnable loader;

    public MetaSchema(DatabaseMetadata database, MetaPackage metaPackage,
            boolean writable) {
        this.database = database;
        this.metaPackage = metaPackage;
        this.writable = writable;
    }

    public void setNative(boolean nativeSchema) {
        this.nativeSchema = nativeSchema;
    }

    public boolean isNative() {
        return this.nativeSchema;
    }

    /**
     * Both the array and the name map are rebuilt from the list; if two tables share a name, the
     * map keeps the later one while the array keeps both.
     */
    public void setTables(ArrayList<DbTableMeta> dbTables) {
        int size = dbTables.size();
        tablesByName = new HashMap<String, DbTableMeta>(size + 30);
        tables = new DbTableMeta[size];
        dbTables.toArray(tables);

        for (int i=0; i < size; i++) {
            DbTableMeta table = tables[i];
            tablesByName.put(table.getName(), table);
        }
    }

    public DatabaseMetadata getDatabase() {
        return database;
    }

    public int getTableCount() {
        return tables.length;
    }

    public DbTableMeta getTable(int i) {
        return tables[i];
    }

    public DbTableMeta getTable(String name) {
        return tablesByName.get(name);
    }

    public DbTableMeta[] getTables() {
        return tables;
    }

    public void setRoutines(List<Routine> routines) {
        int size = routines.size();
        routinesByName = new HashMap<String, Routine>(size + 30);
        this.routines = new Routine[size];
        routines.toArray(this.routines);

        for (int i=0; i < size; i++) {
            Routine r = this.routines[i];
            routinesByName.put(r.getName(), r);
        }

    }

    /**
     * Each routine getter loads on first access when no routines are set yet.
     */
    public int getRoutineCount() {
        if (routines == null) {
            loadRoutines();
        }
        return this.routines.length;
    }

    public Routine getRoutine(int i) {
        if (routines == null) {
            loadRoutines();
        }
        return this.routines[i];
    }

    public Routine getRoutine(String name) {
        if (routines == null) {
            loadRoutines();
        }
        return routinesByName.get(name);
    }

    /**
     * Sets a loader that is run once, on the first access to the routines.
     * 
     */
    public void setLoader(Runnable runnable) {
        this.loader = runnable;
    }

    private void loadRoutines() {
        if (loader != null) {
            // The loader is cleared before run, so a loader that throws, or that calls back into
            // the routine getters, is not run again.
            Runnable r = loader;
            loader = null;
            r.run();
        }

        // Falls back to an empty array and map when there is no loader or it did not set routines,
        // so later accesses do not try again.
        if (routines == null) {
            routines = new Routine[0];
            routinesByName = new HashMap<String, Routine>();
        }
    }

    public MetaPackage getMetaPackage() {
        return metaPackage;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public String toString() {
        return this.name + " (" + metaPackage.name + ')';
    }
}
