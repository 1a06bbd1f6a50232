package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * What a statement collects while it is compiled (after HSQLDB's CompileContext): its table
 * sources in order and its parameters.
 */
public class SqlContextOptions {

    final List<CacheBinding> sources = new ArrayList<>();
    final List<DatabaseConnection> parameters = new ArrayList<>();

    /** Gives the source its position among the statement's sources. */
    void register(CacheBinding source) {
        source.rangePosition = sources.size();
        sources.add(source);
    }

    /** A new dynamic parameter, numbered in the order the parameters appear. */
    DatabaseConnection newParameter() {
        DatabaseConnection parameter = DatabaseConnection.parameter(parameters.size(), null);
        parameters.add(parameter);
        return parameter;
    }
}
