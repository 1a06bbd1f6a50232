package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.StatementRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DatabaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A query of the engine's own tables, which the data source does not hold: SYSTEM_TABLES_INTERNAL,
 * SYSTEM_COLUMNS_INTERNAL, SYSTEM_INDEXINFO and SYSTEM_CROSSREFERENCE of INFORMATION_SCHEMA (the
 * tables, columns, key columns and parent/child relations of the schema map) and _CONFIGURATION
 * (the map's configuration content, which a pass-through map does not have). The statement runs
 * locally, on a private in-memory HSQLDB database (the SQL the engine derives from) that holds
 * these tables, filled from the session's map, in its default schema.
 */
public class SystemTablesStatement extends NativeStatement {

    /** The names that make a text a query of the engine's own tables. */
    static final Pattern READS = Pattern.compile("(?i)\\bINFORMATION_SCHEMA\\.SYSTEM_\\w+|(?<![\\w.\"])_CONFIGURATION\\b");

    private static final String[] TABLES = {
        "SYSTEM_TABLES_INTERNAL(TABLE_CAT VARCHAR(128), TABLE_SCHEM VARCHAR(128), TABLE_NAME VARCHAR(128),"
            + " TABLE_TYPE VARCHAR(32), NORMALIZATION_TYPE VARCHAR(32), UIMETA VARCHAR(4096))",
        "SYSTEM_COLUMNS_INTERNAL(TABLE_CAT VARCHAR(128), TABLE_SCHEM VARCHAR(128), TABLE_NAME VARCHAR(128),"
            + " COLUMN_NAME VARCHAR(128), DATA_TYPE INT, TYPE_NAME VARCHAR(128), COLUMN_SIZE INT, DECIMAL_DIGITS INT,"
            + " ORDINAL_POSITION INT, UIMETA VARCHAR(4096))",
        "SYSTEM_INDEXINFO(TABLE_CAT VARCHAR(128), TABLE_SCHEM VARCHAR(128), TABLE_NAME VARCHAR(128),"
            + " COLUMN_NAME VARCHAR(128), ORDINAL_POSITION INT)",
        "SYSTEM_CROSSREFERENCE(PKTABLE_SCHEM VARCHAR(128), PKTABLE_NAME VARCHAR(128), FKTABLE_SCHEM VARCHAR(128),"
            + " FKTABLE_NAME VARCHAR(128))",
        "_CONFIGURATION(CONTENT VARCHAR(1048576))"};

    public SystemTablesStatement(String sql) {
        super(sql, null);
    }

    /** The text as the local database reads it: its tables stand in its default schema. */
    private String localSql() {
        return sql.replaceAll("(?i)\\bINFORMATION_SCHEMA\\.(?=SYSTEM_)", "");
    }

    /** Takes the number of parameters the query has; their values are bound as text. */
    @Override
    public void prepare(Session session) {
        try (Connection local = open(session); PreparedStatement ps = local.prepareStatement(localSql())) {
            parameterMeta = ResultCallback.forParameters(ps.getParameterMetaData().getParameterCount());
            Arrays.fill(parameterMeta.columnTypes, ColumnType.STRING);
        } catch (SQLException e) {
            throw new SqlException(e, e.getMessage(), e.getSQLState(), e.getErrorCode());
        }
    }

    @Override
    public QueryResult executeNative(Session session) {
        try (Connection local = open(session)) {
            StatementRequest request = new StatementRequest(sql);
            request.preparedStatement = local.prepareStatement(localSql());
            request.setParamCount(request.preparedStatement.getParameterMetaData().getParameterCount());
            return run(session, storeFor(session), request);
        } catch (SQLException e) {
            return QueryResult.failed(e);
        }
    }

    /** A private in-memory database holding the engine's tables, filled from the session's map. */
    private static Connection open(Session session) throws SQLException {
        Connection local = DriverManager.getConnection(
            "jdbc:hsqldb:mem:" + UUID.randomUUID() + ";shutdown=true;sql.regular_names=false", "SA", "");
        try {
            try (Statement st = local.createStatement()) {
                for (String table : TABLES) {
                    st.execute("CREATE TABLE " + table);
                }
            }
            DatabaseMetadata map = session.database.metaDatabase.getMetaMap();
            for (MetaSchema schema : map.getSchemas()) {
                for (DbTableMeta table : schema.getTables()) {
                    insert(local, "SYSTEM_TABLES_INTERNAL", null, schema.getName(), table.getName(), "TABLE",
                        table.isStructured() ? String.valueOf(table.getExtras()) : null, null);
                    Column[] columns = table.getColumns2();
                    for (int i = 0; i < columns.length; i++) {
                        insert(local, "SYSTEM_COLUMNS_INTERNAL", null, schema.getName(), table.getName(), columns[i].getName(),
                            (int) columns[i].getSqlType(), columns[i].getTypeName(), columns[i].getPrecision(), columns[i].getScale(),
                            i + 1, "{}");
                    }
                    Column[] keys = table.getUniqueColumns();
                    for (int i = 0; keys != null && i < keys.length; i++) {
                        insert(local, "SYSTEM_INDEXINFO", null, schema.getName(), table.getName(), keys[i].getName(), i + 1);
                    }
                }
            }
            for (int i = 0; i < map.getRelationshipCount(); i++) {
                JoinRelation relation = map.getRelationship(i);
                insert(local, "SYSTEM_CROSSREFERENCE", relation.getFromSchema().getName(), relation.getFromTable().getName(),
                    relation.getToSchema().getName(), relation.getToTable().getName());
            }
        } catch (SQLException | RuntimeException e) {
            try {
                local.close();
            } catch (SQLException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        return local;
    }

    private static void insert(Connection local, String table, Object... values) throws SQLException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (int i = 1; i < values.length; i++) {
            sql.append(", ?");
        }
        try (PreparedStatement ps = local.prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
