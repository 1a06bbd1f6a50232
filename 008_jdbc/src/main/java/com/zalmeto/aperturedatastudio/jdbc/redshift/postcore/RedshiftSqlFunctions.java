package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.QueryInfo;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.TupleRow;

/**
 * The catalog SQL of each metadata kind (see AbstractDatabaseMetaData.KIND_*). The row holds the
 * arguments of the DatabaseMetaData call in their order; each non-null argument becomes a '?'
 * whose value is added to the QueryInfo. The database name column is NULL when the connection
 * does not support catalogs.
 */
public final class RedshiftSqlFunctions
{
    private RedshiftSqlFunctions() {}

    /** The java.sql.Types code of a type name. */
    private static String jdbcType(String typeName)
    {
        return "CASE " + typeName + " WHEN 'int2' THEN 5 WHEN 'int4' THEN 4 WHEN 'int8' THEN -5 WHEN 'oid' THEN -5"
                + " WHEN 'float4' THEN 7 WHEN 'float8' THEN 8 WHEN 'numeric' THEN 2 WHEN 'bool' THEN 16"
                + " WHEN 'bpchar' THEN 1 WHEN 'char' THEN 1 WHEN 'varchar' THEN 12 WHEN 'text' THEN 12 WHEN 'name' THEN 12"
                + " WHEN 'date' THEN 91 WHEN 'time' THEN 92 WHEN 'timetz' THEN 2013 WHEN 'timestamp' THEN 93"
                + " WHEN 'timestamptz' THEN 2014 WHEN 'bytea' THEN -2 WHEN 'xml' THEN 2009 ELSE 1111 END";
    }

    private static String database(BaseConnection connection)
    {
        return connection.supportsCatalogs() ? "current_database()::text" : "NULL::text";
    }

    /** Adds "AND column LIKE ?" (or "= ?") for a non-null argument. */
    private static void filter(StringBuilder sql, QueryInfo queryInfo, String column, Object value, boolean pattern)
    {
        if (value != null) {
            sql.append(" AND ").append(column).append(pattern ? " LIKE ?" : " = ?");
            queryInfo.addParameter(value.toString());
        }
    }

    /** getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern). */
    public static String sqlForKind1(BaseConnection connection, TupleRow row, QueryInfo queryInfo, boolean modernServer)
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(database(connection))
                .append(", c.table_schema::text, c.table_name::text, c.column_name::text, ").append(jdbcType("c.udt_name::text"))
                .append(", c.udt_name::text, COALESCE(c.character_maximum_length, c.numeric_precision, c.datetime_precision)::int,")
                .append(" NULL::int, c.numeric_scale::int, c.numeric_precision_radix::int,")
                .append(" CASE c.is_nullable WHEN 'YES' THEN 1 ELSE 0 END, NULL::text, c.column_default::text, NULL::int, NULL::int,")
                .append(" c.character_octet_length::int, c.ordinal_position::int, c.is_nullable::text, NULL::text, NULL::text, NULL::text,")
                .append(" NULL::int2, CASE WHEN c.column_default LIKE 'nextval(%'")
                .append(modernServer ? " OR c.is_identity = 'YES'" : "").append(" THEN 'YES' ELSE 'NO' END, ")
                .append(modernServer ? "CASE WHEN c.is_generated = 'ALWAYS' THEN 'YES' ELSE 'NO' END" : "'NO'")
                .append(" FROM information_schema.columns c WHERE 1 = 1");
        filter(sql, queryInfo, "c.table_schema", row.getValue(2), true);
        filter(sql, queryInfo, "c.table_name", row.getValue(3), true);
        filter(sql, queryInfo, "c.column_name", row.getValue(4), true);
        return sql.append(" ORDER BY 2, 3, 17").toString();
    }

    /** getTables(catalog, schemaPattern, tableNamePattern, types as a comma-separated list). */
    public static String sqlForKind2(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT ").append(database(connection))
                .append(" AS table_cat, n.nspname::text AS table_schem, c.relname::text AS table_name,")
                .append(" CASE WHEN n.nspname IN ('pg_catalog', 'information_schema') OR n.nspname LIKE 'pg\\_toast%' THEN 'SYSTEM TABLE'")
                .append(" WHEN c.relkind IN ('v', 'm') THEN 'VIEW' ELSE 'TABLE' END AS table_type, d.description AS remarks,")
                .append(" NULL::text, NULL::text, NULL::text, NULL::text, NULL::text")
                .append(" FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace")
                .append(" LEFT JOIN pg_catalog.pg_description d ON d.objoid = c.oid AND d.objsubid = 0")
                .append(" WHERE c.relkind IN ('r', 'p', 'f', 'v', 'm')");
        filter(sql, queryInfo, "n.nspname", row.getValue(2), true);
        filter(sql, queryInfo, "c.relname", row.getValue(3), true);
        sql.append(") t");
        Object types = row.getValue(4);
        if (types != null) {
            sql.append(" WHERE t.table_type IN (");
            String[] list = types.toString().split(",");
            for (int i = 0; i < list.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                queryInfo.addParameter(list[i].trim());
            }
            sql.append(')');
        }
        return sql.append(" ORDER BY 4, 2, 3").toString();
    }

    /** getProcedures (procedures true) or getFunctions(catalog, schemaPattern, namePattern). */
    public static String sqlForKind5Or23(BaseConnection connection, TupleRow row, QueryInfo queryInfo, boolean procedures)
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(database(connection))
                .append(", n.nspname::text, p.proname::text, ")
                .append(procedures ? "NULL::text, NULL::text, NULL::text, d.description, CASE WHEN p.prorettype = 'pg_catalog.void'::regtype THEN 1 ELSE 2 END::int2"
                        : "d.description, CASE WHEN p.proretset THEN 2 ELSE 1 END::int2")
                .append(", p.proname || '_' || p.oid FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace")
                .append(" LEFT JOIN pg_catalog.pg_description d ON d.objoid = p.oid AND d.objsubid = 0 WHERE 1 = 1");
        filter(sql, queryInfo, "n.nspname", row.getValue(2), true);
        filter(sql, queryInfo, "p.proname", row.getValue(3), true);
        return sql.append(" ORDER BY 2, 3, ").append(procedures ? 9 : 6).toString();
    }

    /**
     * getProcedureColumns or getFunctionColumns (functions true)(catalog, schemaPattern,
     * namePattern, columnNamePattern): the return value (position 0) and the input arguments.
     */
    public static String sqlForKind6Or24(BaseConnection connection, TupleRow row, QueryInfo queryInfo, boolean functions)
    {
        String tail = functions ? ", NULL::int" : ", NULL::text, NULL::int, NULL::int, NULL::int";
        String select = "SELECT " + database(connection) + ", n.nspname::text, p.proname::text, ";
        StringBuilder sql = new StringBuilder("SELECT * FROM (")
                .append(select).append("'RETURN_VALUE'::text AS column_name, ").append(functions ? 4 : 5).append("::int2, ")
                .append(jdbcType("t.typname::text")).append(", t.typname::text, NULL::int, NULL::int, NULL::int2, NULL::int2, 2::int2, NULL::text")
                .append(tail).append(", 0 AS ordinal_position, ''::text, p.proname || '_' || p.oid")
                .append(" FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace")
                .append(" JOIN pg_catalog.pg_type t ON t.oid = p.prorettype WHERE t.typname <> 'void'");
        filter(sql, queryInfo, "n.nspname", row.getValue(2), true);
        filter(sql, queryInfo, "p.proname", row.getValue(3), true);
        sql.append(" UNION ALL ").append(select)
                .append("COALESCE(p.proargnames[k.i], '$' || k.i)::text, 1::int2, ").append(jdbcType("t.typname::text"))
                .append(", t.typname::text, NULL::int, NULL::int, NULL::int2, NULL::int2, 2::int2, NULL::text").append(tail)
                .append(", k.i, ''::text, p.proname || '_' || p.oid")
                .append(" FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace")
                .append(" JOIN generate_series(1, 100) k(i) ON k.i <= p.pronargs")
                .append(" JOIN pg_catalog.pg_type t ON t.oid = p.proargtypes[k.i - 1] WHERE 1 = 1");
        filter(sql, queryInfo, "n.nspname", row.getValue(2), true);
        filter(sql, queryInfo, "p.proname", row.getValue(3), true);
        sql.append(") c WHERE 1 = 1");
        filter(sql, queryInfo, "c.column_name", row.getValue(4), true);
        return sql.append(" ORDER BY 2, 3, ").append(functions ? "15" : "18").toString();
    }

    /** getBestRowIdentifier(catalog, schema, table, scope, nullable): the primary key columns; column 9 is the database. */
    public static String sqlForKind7(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT 2::int2, a.attname::text, ").append(jdbcType("t.typname::text"))
                .append(", t.typname::text, NULL::int, NULL::int, NULL::int2, 1::int2, ").append(database(connection))
                .append(" FROM pg_catalog.pg_index i JOIN pg_catalog.pg_class c ON c.oid = i.indrelid")
                .append(" JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace")
                .append(" JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid AND a.attnum = ANY (i.indkey)")
                .append(" JOIN pg_catalog.pg_type t ON t.oid = a.atttypid WHERE i.indisprimary");
        filter(sql, queryInfo, "n.nspname", row.getValue(2), false);
        filter(sql, queryInfo, "c.relname", row.getValue(3), false);
        return sql.append(" ORDER BY 2").toString();
    }

    /** getCatalogs(). */
    public static String sqlForKind8(BaseConnection connection, QueryInfo queryInfo)
    {
        return "SELECT datname::text FROM pg_catalog.pg_database WHERE datallowconn ORDER BY 1";
    }

    /** getPrimaryKeys(catalog, schema, table). */
    public static String sqlForKind9(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(database(connection))
                .append(", k.table_schema::text, k.table_name::text, k.column_name::text, k.ordinal_position::int2, k.constraint_name::text")
                .append(" FROM information_schema.table_constraints c JOIN information_schema.key_column_usage k")
                .append(" ON k.constraint_schema = c.constraint_schema AND k.constraint_name = c.constraint_name")
                .append(" AND k.table_name = c.table_name WHERE c.constraint_type = 'PRIMARY KEY'");
        filter(sql, queryInfo, "k.table_schema", row.getValue(2), false);
        filter(sql, queryInfo, "k.table_name", row.getValue(3), false);
        return sql.append(" ORDER BY 4").toString();
    }

    /** getIndexInfo(catalog, schema, table, unique, approximate). */
    public static String sqlForKind10(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(database(connection))
                .append(", n.nspname::text, c.relname::text, NOT i.indisunique, NULL::text, ci.relname::text, 3::int2, k.i::int2,")
                .append(" a.attname::text, 'A'::text, ci.reltuples::int8, ci.relpages::int8, NULL::text")
                .append(" FROM pg_catalog.pg_index i JOIN pg_catalog.pg_class c ON c.oid = i.indrelid")
                .append(" JOIN pg_catalog.pg_class ci ON ci.oid = i.indexrelid JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace")
                .append(" JOIN generate_series(1, 32) k(i) ON k.i <= i.indnatts")
                .append(" JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid AND a.attnum = i.indkey[k.i - 1] WHERE 1 = 1");
        filter(sql, queryInfo, "n.nspname", row.getValue(2), false);
        filter(sql, queryInfo, "c.relname", row.getValue(3), false);
        if (Boolean.TRUE.equals(row.getValue(4))) sql.append(" AND i.indisunique");
        return sql.append(" ORDER BY 4, 6, 8").toString();
    }

    /** getTablePrivileges(catalog, schemaPattern, tableNamePattern). */
    public static String sqlForKind11(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(database(connection))
                .append(", table_schema::text, table_name::text, grantor::text, grantee::text, privilege_type::text, is_grantable::text")
                .append(" FROM information_schema.table_privileges WHERE 1 = 1");
        filter(sql, queryInfo, "table_schema", row.getValue(2), true);
        filter(sql, queryInfo, "table_name", row.getValue(3), true);
        return sql.append(" ORDER BY 2, 3, 6").toString();
    }

    /**
     * getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema,
     * foreignTable); getImportedKeys and getExportedKeys leave one side null. Column 5 is the
     * database of the foreign key.
     */
    public static String sqlForKind12(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        String rule = "CASE %s WHEN 'CASCADE' THEN 0 WHEN 'RESTRICT' THEN 1 WHEN 'SET NULL' THEN 2 WHEN 'SET DEFAULT' THEN 4 ELSE 3 END::int2";
        StringBuilder sql = new StringBuilder("SELECT ").append(database(connection))
                .append(", pk.table_schema::text, pk.table_name::text, pk.column_name::text, ").append(database(connection))
                .append(", fk.table_schema::text, fk.table_name::text, fk.column_name::text, fk.ordinal_position::int2, ")
                .append(String.format(rule, "r.update_rule")).append(", ").append(String.format(rule, "r.delete_rule"))
                .append(", r.constraint_name::text, r.unique_constraint_name::text, 7::int2")
                .append(" FROM information_schema.referential_constraints r")
                .append(" JOIN information_schema.key_column_usage fk ON fk.constraint_schema = r.constraint_schema")
                .append(" AND fk.constraint_name = r.constraint_name")
                .append(" JOIN information_schema.key_column_usage pk ON pk.constraint_schema = r.unique_constraint_schema")
                .append(" AND pk.constraint_name = r.unique_constraint_name AND pk.ordinal_position = fk.position_in_unique_constraint")
                .append(" WHERE 1 = 1");
        filter(sql, queryInfo, "pk.table_schema", row.getValue(2), false);
        filter(sql, queryInfo, "pk.table_name", row.getValue(3), false);
        filter(sql, queryInfo, "fk.table_schema", row.getValue(5), false);
        filter(sql, queryInfo, "fk.table_name", row.getValue(6), false);
        return sql.append(row.getValue(3) != null ? " ORDER BY 6, 7, 9" : " ORDER BY 2, 3, 9").toString();
    }

    /** getColumnPrivileges(catalog, schema, table, columnNamePattern). */
    public static String sqlForKind13(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(database(connection))
                .append(", table_schema::text, table_name::text, column_name::text, grantor::text, grantee::text, privilege_type::text,")
                .append(" is_grantable::text FROM information_schema.column_privileges WHERE 1 = 1");
        filter(sql, queryInfo, "table_schema", row.getValue(2), false);
        filter(sql, queryInfo, "table_name", row.getValue(3), false);
        filter(sql, queryInfo, "column_name", row.getValue(4), true);
        return sql.append(" ORDER BY 4, 7").toString();
    }

    /** getUDTs(catalog, schemaPattern, typeNamePattern, types as a comma-separated list): composite types and domains. */
    public static String sqlForKind14(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT ").append(database(connection))
                .append(", n.nspname::text AS type_schem, t.typname::text AS type_name, NULL::text,")
                .append(" CASE t.typtype WHEN 'd' THEN 2001 ELSE 2002 END AS data_type, d.description, NULL::int2")
                .append(" FROM pg_catalog.pg_type t JOIN pg_catalog.pg_namespace n ON n.oid = t.typnamespace")
                .append(" LEFT JOIN pg_catalog.pg_description d ON d.objoid = t.oid AND d.objsubid = 0")
                .append(" WHERE t.typtype = 'd' OR (t.typtype = 'c' AND EXISTS (SELECT 1 FROM pg_catalog.pg_class c")
                .append(" WHERE c.oid = t.typrelid AND c.relkind = 'c'))) u WHERE 1 = 1");
        filter(sql, queryInfo, "u.type_schem", row.getValue(2), true);
        filter(sql, queryInfo, "u.type_name", row.getValue(3), true);
        Object types = row.getValue(4);
        if (types != null) {
            sql.append(" AND u.data_type IN (");
            String[] list = types.toString().split(",");
            for (int i = 0; i < list.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                queryInfo.addParameter(Integer.valueOf(list[i].trim()));
            }
            sql.append(')');
        }
        return sql.append(" ORDER BY 5, 2, 3").toString();
    }

    /** getSchemas(). */
    public static String sqlForKind15(BaseConnection connection, QueryInfo queryInfo)
    {
        return "SELECT n.nspname::text, " + database(connection) + " FROM pg_catalog.pg_namespace n"
                + " WHERE n.nspname NOT LIKE 'pg\\_temp\\_%' AND n.nspname NOT LIKE 'pg\\_toast\\_temp\\_%' ORDER BY 1";
    }

    /** getSuperTables(catalog, schemaPattern, tableNamePattern). */
    public static String sqlForKind16(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(database(connection))
                .append(", n.nspname::text, c.relname::text, p.relname::text FROM pg_catalog.pg_inherits i")
                .append(" JOIN pg_catalog.pg_class c ON c.oid = i.inhrelid JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace")
                .append(" JOIN pg_catalog.pg_class p ON p.oid = i.inhparent WHERE 1 = 1");
        filter(sql, queryInfo, "n.nspname", row.getValue(2), true);
        filter(sql, queryInfo, "c.relname", row.getValue(3), true);
        return sql.append(" ORDER BY 2, 3").toString();
    }

    /** getVersionColumns(catalog, schema, table): the row version system column xmin; column 9 is the database. */
    public static String sqlForKind18(BaseConnection connection, TupleRow row, QueryInfo queryInfo)
    {
        StringBuilder sql = new StringBuilder("SELECT NULL::int2, a.attname::text, ").append(jdbcType("t.typname::text"))
                .append(", t.typname::text, NULL::int, NULL::int, NULL::int2, 2::int2, ").append(database(connection))
                .append(" FROM pg_catalog.pg_attribute a JOIN pg_catalog.pg_class c ON c.oid = a.attrelid")
                .append(" JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace JOIN pg_catalog.pg_type t ON t.oid = a.atttypid")
                .append(" WHERE a.attname = 'xmin'");
        filter(sql, queryInfo, "n.nspname", row.getValue(2), false);
        filter(sql, queryInfo, "c.relname", row.getValue(3), false);
        return sql.toString();
    }
}
