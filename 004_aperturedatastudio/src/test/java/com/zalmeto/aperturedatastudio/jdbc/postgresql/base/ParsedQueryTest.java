package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ParsedQuery over the tree of SqlParser.
 */
class ParsedQueryTest {

  static ParsedQuery parse(String sql) throws SQLException {
    return new ParsedQuery(sql, ParsedQuery.FLAG_ESCAPES, false, new SessionContext(null), null);
  }

  @Test
  void classifiesByLeadingKeywordsAndCopyShape() throws SQLException {
    assertEquals(ParsedQuery.TYPE_SELECT, parse(" with x as (select 1) select * from x").getType());
    assertEquals(ParsedQuery.TYPE_CREATE_TABLE, parse("CREATE TABLE t (a int)").getType());
    assertEquals(ParsedQuery.TYPE_COPY, parse("COPY t FROM {LOCALFILE 'f'}").getType());
    assertEquals(ParsedQuery.TYPE_UPDATE, parse("update t set a = 1").getType());
    assertEquals(ParsedQuery.TYPE_UNKNOWN, parse("CREATE TEMP TABLE t (a int)").getType());
  }

  @Test
  void markersInQuotesAndCommentsAreNoParameters() throws SQLException {
    ParsedQuery q = parse("SELECT ?, '?', \"?\" -- ?\n, /* ? */ ?");
    assertEquals(2, q.getParameterCount());
    q.setParamValue(0, "$1");
    q.setParamValue(1, "$2");
    assertEquals("SELECT $1, '?', \"?\" -- ?\n, /* ? */ $2", q.getSqlText());
  }

  @Test
  void statementsOfOneTextAreSplitWithTheirParameterCounts() throws SQLException {
    ParsedQuery q = parse("insert into t values (?, ?); update t set a = ?;  ");
    assertTrue(q.isSimpleStatement());
    assertEquals(List.of("insert into t values (?, ?)", "update t set a = ?"), q.getTableNames());
    assertEquals(List.of(2, 1), q.getParamSizes());
    assertFalse(parse("select 1; ").isSimpleStatement());
  }

  @Test
  void parameterTextNamesTheColumnOfTheMarker() throws SQLException {
    assertEquals("c", parse("INSERT INTO t (a, b, c) VALUES (1, ?, ?)").getParamText(2));
    assertEquals("3", parse("INSERT INTO t VALUES (1, ?, ?)").getParamText(2));
    assertEquals("c", parse("UPDATE t SET a = ?, b = 1, c = ? WHERE d = ?").getParamText(2));
    assertEquals("(1,?,?)", parse("INSERT INTO t (a, b, c) VALUES ( 1 , ?, ?)").getValueListText());
  }

  @Test
  void selectListClausesAndTables() throws SQLException {
    ParsedQuery q = parse("SELECT DISTINCT a, f(b, c) AS x FROM s.t JOIN u ON t.k = u.k WHERE a > 1 ORDER BY 1");
    assertEquals(2, q.getColumnCount());
    assertTrue(q.isDistinct());
    assertEquals("x", q.getColumnMetadata()[1].name);
    assertEquals("s", q.getFirstTableName());
    assertTrue(q.hasWhereClause());
    assertTrue(q.hasOrderBy());
    assertFalse(q.hasLimit());
    JoinCondition join = (JoinCondition) q.getJoinConditions().get(0);
    assertEquals("u", join.getTableName());
    assertEquals(List.of("t", "k", "u", "k"), join.getColumns());
  }

  @Test
  void jdbcEscapesAreRewrittenButOtherBracesStay() throws SQLException {
    assertEquals("SELECT DATE '2020-01-02', lower('A')", parse("SELECT {d '2020-01-02'}, {fn lower('A')}").getSqlText());
    assertEquals("COPY t FROM {LOCALFILE 'f'}", parse("COPY t FROM {LOCALFILE 'f'}").getSqlText());
  }
}
