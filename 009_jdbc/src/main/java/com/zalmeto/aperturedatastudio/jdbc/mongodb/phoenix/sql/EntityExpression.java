package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * An expression of the select list given a name with AS: its value is the expression's, and ORDER
 * BY may name it.
 */
public class EntityExpression extends DatabaseConnection {

    static final int ALIAS = 92;

    private final String name;

    EntityExpression(DatabaseConnection expression, String name) {
        super(ALIAS, new DatabaseConnection[] {expression});
        this.name = name;
        this.valueType = expression.valueType;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object getValue(SqlSession session) {
        return operands[0].getValue(session);
    }

    @Override
    public String toSqlString() {
        return operands[0].toSqlString() + " AS " + new ColumnRef(name, true, 9).quotedName;
    }
}
