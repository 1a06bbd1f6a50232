package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.ddtek.portal.api.Caller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A phoenix driver of a service whose SQL runs in this engine: it names no third-party components
 * and no UI resources, tests a connection with the engine's table list and takes SchemaMap as its
 * path property. Its main runs SQL statements given to it with runStatements.
 */
public abstract class ServiceDriver extends PhoenixDriver {

    @Override
    public String[] getThirdPartyComponents(Caller caller) {
        return new String[0];
    }

    @Override
    public String getUITestConnectQuery() {
        return "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') ORDER BY 1,2";
    }

    @Override
    public String[] getUIResources() {
        return new String[0];
    }

    @Override
    public String[] getPathPropertyNames() {
        return new String[] {"SchemaMap"};
    }

    /** The statements of sql, separated by the ';' that stand outside quotes, trimmed; blank ones are left out. */
    public static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        for (String statement : sql.split(";(?=(?:[^']*'[^']*')*[^']*$)")) {
            if (!statement.isBlank()) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }

    /** The statements of a main: args[1..], then those of the system property sqlProperty (see splitStatements). */
    public static List<String> mainStatements(String[] args, String sqlProperty) {
        List<String> statements = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            statements.add(args[i]);
        }
        statements.addAll(splitStatements(System.getProperty(sqlProperty, "")));
        return statements;
    }

    /** Runs each statement, printing it after "> ", then its rows (the values separated by " | ") or its update count. */
    public static void runStatements(Statement statement, List<String> statements) throws SQLException {
        for (String sql : statements) {
            System.out.println("> " + sql);
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    while (rs.next()) {
                        System.out.println(row(rs, " | "));
                    }
                }
            } else {
                System.out.println(statement.getUpdateCount() + " row(s)");
            }
        }
    }

    /** The values of the current row of rs as strings, separated by separator. */
    public static String row(ResultSet rs, String separator) throws SQLException {
        StringBuilder row = new StringBuilder();
        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
            row.append(c > 1 ? separator : "").append(rs.getString(c));
        }
        return row.toString();
    }

    /** The rows of rs that are left, each as row gives it. */
    public static List<String> rows(ResultSet rs, String separator) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            rows.add(row(rs, separator));
        }
        return rows;
    }
}
