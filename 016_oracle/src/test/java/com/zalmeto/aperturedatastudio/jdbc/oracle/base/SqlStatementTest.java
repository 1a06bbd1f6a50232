package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.OracleLocalMessages;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ObjectList;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SQL analysis a statement is run by. */
class SqlStatementTest {
    final BaseExceptions exceptions = new BaseExceptions(new OracleLocalMessages());
    final BaseConnection connection = new BaseConnection();
    final DbSession session = new DbSession();

    SqlStatement parse(String sql, int flags) throws SQLException {
        return new SqlStatement(sql, flags, false, session, exceptions);
    }

    @Test
    void typeComesFromTheLeadingKeywordOrTheCallEscape() throws SQLException {
        assertEquals(SqlStatement.TYPE_QUERY, parse("  (SELECT 1 FROM dual)", 0).getType());
        assertEquals(SqlStatement.TYPE_QUERY, parse("with x as (select 1 from dual) select * from x", 0).getType());
        assertEquals(SqlStatement.TYPE_CREATE_TABLE, parse("CREATE  TABLE t (a NUMBER)", 0).getType());
        assertEquals(SqlStatement.TYPE_INSERT, parse("insert into t values (1)", 0).getType());
        assertEquals(SqlStatement.TYPE_UPDATE, parse("UPDATE t SET a = 1", 0).getType());
        assertEquals(SqlStatement.TYPE_DELETE, parse("delete from t", 0).getType());
        assertEquals(SqlStatement.TYPE_UNKNOWN, parse("create index i on t (a)", 0).getType());
        assertEquals(SqlStatement.TYPE_CALL, parse("{call p(?)}", 2).getType());
        assertEquals(SqlStatement.TYPE_CALL, parse("{? = call f(?)}", 2).getType());
        // without escape processing the braces are plain text
        assertEquals(SqlStatement.TYPE_UNKNOWN, parse("{call p(?)}", 0).getType());
        assertThrows(SQLException.class, () -> parse("   ", 0));
    }

    @Test
    void escapesAreRewrittenOnlyWithASession() throws SQLException {
        assertEquals("BEGIN p(?, 'x'); END;", parse("{call p(?, 'x')}", 2).getTextWithoutDefaults());
        assertEquals("BEGIN ? := f(?); END;", parse("{? = call f(?)}", 2).getTextWithoutDefaults());
        assertEquals("select * from t where d > DATE '2024-01-31' and c like 'a!_%' ESCAPE '!'",
                parse("select * from t where d > {d '2024-01-31'} and c like 'a!_%' {escape '!'}", 2).getTextWithoutDefaults());
        assertEquals("select TO_DATE('10:00:00', 'HH24:MI:SS'), UPPER(a) from t",
                parse("select {t '10:00:00'}, {fn UPPER(a)} from t", 2).getTextWithoutDefaults());
        SqlStatement noSession = new SqlStatement("{call p}", 2, false, null, exceptions);
        assertEquals("{call p}", noSession.getTextWithoutDefaults());
    }

    @Test
    void aCallEscapeEndedBySemicolonStillEndsItsBlock() throws SQLException {
        assertEquals(Arrays.asList("BEGIN p(?); END;"), parse("{call p(?)};", 2).getColumnNames());
    }

    @Test
    void parameterMarkersAreCountedOutsideLiteralsAndComments() throws SQLException {
        SqlStatement s = parse("select a from t /* ? */ where a = ? and b = '?' and c = \"?\" and d in (?, ?)", 0);
        assertEquals(3, s.getParameterCount());
        assertEquals("where", s.getParameterNodeValue(0));
        assertEquals("where", s.getParameterNodeValue(2));
        assertEquals(0, parse("select '?' from dual", 0).getParameterCount());
    }

    @Test
    void insertParametersAreNamedByTheirColumns() throws SQLException {
        SqlStatement s = parse("INSERT INTO t (a, b , c) VALUES (?, 'x', ?)", 0);
        assertEquals("a,b,c", s.getSelectItemList());
        assertEquals("(?,'x',?)", s.getGroupClause());
        assertEquals("a", s.getParameterValueAt(1));
        assertEquals("c", s.getParameterValueAt(2));
        assertNull(s.getParameterValueAt(3));
        SqlStatement noColumns = parse("insert into t values (1, ?)", 0);
        assertEquals("*", noColumns.getSelectItemList());
        // with no column list the parameter's 1-based value position is given
        assertEquals("2", noColumns.getParameterValueAt(1));
    }

    @Test
    void updateParametersAreNamedByTheirAssignments() throws SQLException {
        SqlStatement s = parse("update t set a = ?, b = 2, c = ? where d = ?", 0);
        assertEquals("a ", s.getParameterValueAt(1));
        assertEquals("c ", s.getParameterValueAt(2));
        assertNull(s.getParameterValueAt(3));
        assertEquals("where d = ?", s.getWhereClause());
        assertTrue(s.hasWhereClause());
        assertFalse(parse("update t set a = 1", 0).hasWhereClause());
    }

    @Test
    void severalStatementsGetTheirOwnTextsAndParameterSets() throws SQLException {
        SqlStatement s = parse("insert into t values (?, ?); delete from t; update t set a = ?;", 0);
        assertEquals(Arrays.asList("insert into t values (?, ?)", "delete from t", "update t set a = ?"), s.getColumnNames());
        assertEquals(3, s.countPlaceholders());
        ParameterSetHolder all = new ParameterSetHolder(3, exceptions, connection);
        all.setValue(1, 1, "x");
        all.setValue(2, 1, 7);
        all.setValue(3, 1, "z");
        List<ObjectList> sets = s.buildParameterSets(all);
        assertEquals(3, sets.size());
        assertEquals(7, ((ParameterSetHolder) sets.get(0).get(0)).getValue(2, 1));
        assertNull(sets.get(1));
        assertEquals("z", ((ParameterSetHolder) sets.get(2).get(0)).getValue(1, 1));
    }

    @Test
    void singleStatementChecksNeedTheirFlags() throws SQLException {
        assertTrue(parse("update t set a = 1", 4).isSimpleCount());
        assertFalse(parse("select a from t", 4).isSimpleCount());
        assertFalse(parse("update t set a = 1", 0).isSimpleCount());
        assertFalse(parse("delete from t; delete from u", 4).isSimpleCount());
        assertTrue(parse("select a from t", 2).isSimpleStatement(true));
        assertFalse(parse("select a from t; select b from u", 2).isSimpleStatement(true));
        assertFalse(parse("delete from t", 2).isSimpleStatement(true));
    }

    @Test
    void queryClausesAndSelectList() throws SQLException {
        SqlStatement s = parse("SELECT DISTINCT e.id, e.name AS n FROM emp e JOIN dept d ON e.dept = d.id WHERE e.sal > 10 ORDER BY 1", 0);
        assertTrue(s.hasDistinct());
        assertTrue(s.hasDistinctClause());
        assertTrue(s.hasJoinClause());
        assertTrue(s.hasOrderClause());
        assertFalse(s.hasHavingClause());
        assertEquals("emp", s.getTableName());
        assertEquals(2, s.getTokenCount());
        assertEquals("DISTINCT e.id, e.name AS n", s.getFullText());
        assertEquals(Arrays.asList("e.sal"), s.getReferencedColumns());
        assertTrue(s.isReferencingTable());
        assertFalse(parse("select 1 + 1", 0).isReferencingTable());
        SqlStatement with = parse("with x as (select a, b from t) select distinct a from x", 0);
        assertEquals(1, with.getTokenCount());
        assertTrue(with.hasDistinct());
        ObjectList joins = s.getJoinInfo();
        assertEquals(1, joins.size());
        assertEquals("dept: e.dept = d.id", joins.get(0).toString());
        assertNull(parse("select a from t, u where t.x = u.x", 0).getJoinInfo());
    }

    @Test
    void normalizedTextIsASingleExpression() throws SQLException {
        assertEquals("e.sal", parse("select e.sal from emp e", 0).getNormalizedText(connection));
        assertEquals("a", parse("select a b from t", 0).getNormalizedText(connection));
        assertEquals("a b", parse("select a b from t", 0).buildText(true, connection));
        assertNull(parse("select a, b from t", 0).getNormalizedText(connection));
        connection.quoteMode = 1;
        assertEquals("E.SAL", parse("select e.sal from emp e", 0).getNormalizedText(connection));
    }

    @Test
    void batchEntriesAreParsedInTurn() throws SQLException {
        SqlStatement s = new SqlStatement(false, session, exceptions);
        s.addBatchEntry("insert into t values (?)", 0);
        s.addBatchEntry("delete from t", 0);
        s.nextBatch();
        assertEquals(SqlStatement.TYPE_INSERT, s.getType());
        assertEquals(1, s.getParameterCount());
        s.nextBatch();
        assertEquals(SqlStatement.TYPE_DELETE, s.getType());
        assertEquals(0, s.getParameterCount());
    }
}
