package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util;

import com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.show.ColumnTypes;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Puts the answers to the UI's metadata requests into its JSON reply, each as an array under a key
 * named for the request.
 */
public final class MetadataWriter {
    private MetadataWriter() {
    }

    /** Each row of rs as an object of the named columns. */
    private static JSONArray rows(ResultSet rs, String... columns) throws SQLException {
        JSONArray array = new JSONArray();
        try (ResultSet r = rs) {
            while (r.next()) {
                JSONObject row = new JSONObject();
                for (String c : columns)
                    row.put(c, r.getString(c));
                array.put(row);
            }
        }
        return array;
    }

    public static void addDatabase(DatabaseMetaData md, JSONObject obj, String catalog) throws SQLException {
        JSONObject db = new JSONObject();
        db.put("product", md.getDatabaseProductName());
        db.put("version", md.getDatabaseProductVersion());
        db.put("catalog", catalog);
        db.put("schemas", rows(md.getSchemas(), "TABLE_SCHEM"));
        obj.put("database", db);
    }

    public static void addRoot(JSONObject obj, String schema) {
        JSONArray nodes = new JSONArray();
        for (String n : new String[] { "TABLES", "VIEWS", "SYNONYMS", "PROCEDURES" })
            nodes.put(n);
        obj.put("root", nodes);
        obj.put("schema", schema);
    }

    private static void addTablesOfType(DatabaseMetaData md, JSONObject obj, String schema, String catalog,
            String type, String key) throws SQLException {
        obj.put(key, rows(md.getTables(catalog, schema, null, new String[] { type }), "TABLE_SCHEM", "TABLE_NAME"));
    }

    public static void addTables(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException {
        addTablesOfType(md, obj, schema, catalog, "TABLE", "tables");
    }

    public static void addViews(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException {
        addTablesOfType(md, obj, schema, catalog, "VIEW", "views");
    }

    public static void addSynonyms(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException {
        addTablesOfType(md, obj, schema, catalog, "SYNONYM", "synonyms");
    }

    public static void addProcedures(DatabaseMetaData md, JSONObject obj, String schema, String catalog) throws SQLException {
        obj.put("procedures", rows(md.getProcedures(catalog, schema, null), "PROCEDURE_SCHEM", "PROCEDURE_NAME"));
    }

    public static void addProcedureColumns(DatabaseMetaData md, String catalog, String schema, String procedure,
            JSONObject obj) throws SQLException {
        obj.put("columns", rows(md.getProcedureColumns(catalog, schema, procedure, null), "COLUMN_NAME", "TYPE_NAME"));
    }

    public static void addColumns(DatabaseMetaData md, JSONObject obj, String schema, String catalog, String table)
            throws SQLException {
        obj.put("columns", rows(md.getColumns(catalog, schema, table, null), "COLUMN_NAME", "TYPE_NAME"));
    }

    /** Runs the UI's query and adds names, types and up to limit rows after the first start rows. */
    public static void addQueryResults(JSONObject obj, Connection conn, String sql, int start, int limit)
            throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            JSONArray names = new JSONArray();
            JSONArray types = new JSONArray();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.put(md.getColumnLabel(i));
                types.put(ColumnTypes.typeName(md, i));
            }
            JSONArray rows = new JSONArray();
            for (int n = 0; rs.next() && n < start + limit; n++) {
                if (n < start)
                    continue;
                JSONArray row = new JSONArray();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    row.put(rs.getString(i) == null ? JSONObject.NULL : rs.getString(i));
                rows.put(row);
            }
            obj.put("names", names);
            obj.put("types", types);
            obj.put("rows", rows);
        }
    }
}
