package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import org.junit.jupiter.api.Test;

import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * SQL text regenerated from the parse tree: whole statement, leading keyword, and the
 * empty-result form whose WHERE clause is replaced by a false condition.
 */
class SqlTextBuilderTest {
    private final BaseExceptions exceptions = new BaseExceptions(new BaseMessages(), true);

    /** select a from t where a = 1 order by a */
    private static SqlNode statement() {
        SqlNode root = new SqlNode(SqlNode.keywordSelect);
        root.appendChild(new SqlNode(SqlNode.keywordSelect, "select "));
        root.appendChild(new SqlNode(SqlNode.columnRef, "a"));
        root.appendChild(new SqlNode(SqlNode.keywordFrom, " from t"));
        SqlNode where = new SqlNode(SqlNode.keywordWhere, " where ");
        SqlNode predicate = new SqlNode(SqlNode.predicateEquals);
        predicate.appendChild(new SqlNode(SqlNode.columnRef, "a"));
        predicate.appendChild(new SqlNode(SqlNode.comparisonOperator, " = "));
        predicate.appendChild(new SqlNode(SqlNode.numberLiteral, "1"));
        where.appendChild(predicate);
        root.appendChild(where);
        root.appendChild(new SqlNode(SqlNode.keywordOrder, " order by a"));
        return root;
    }

    @Test
    void rendersWholeStatementLeadingKeywordAndEmptyWhere() throws SQLException {
        SqlNode root = statement();

        assertEquals("select a from t where a = 1 order by a", new SqlTextBuilder().toSql(root, false, exceptions));
        assertEquals("select", new SqlTextBuilder().toSql(root, true, exceptions));
        assertEquals("select a from t where 0 = 1  order by a", new SqlTextBuilder().toEmptyWhereSql(root, exceptions));
    }

    @Test
    void emptyStatementHasNoKeyword() {
        SQLException e = org.junit.jupiter.api.Assertions.assertThrows(SQLException.class,
                () -> new SqlTextBuilder().toSql(new SqlNode(SqlNode.keywordSelect), true, exceptions));
        assertEquals(6018, e.getErrorCode());
    }
}
