package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The routines of a schema under one name (HSQLDB's RoutineSchema): the statements of their
 * bodies.
 */
public class StatementGroup implements CatalogObject {

    private final Names.NameSpace name;
    private final CachedStatement[] statements;

    public StatementGroup(Names.NameSpace name, CachedStatement[] statements) {
        this.name = name;
        this.statements = statements;
    }

    @Override
    public Names.NameSpace getName() {
        return name;
    }

    public CachedStatement[] getStatements() {
        return statements;
    }
}
