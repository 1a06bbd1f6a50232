package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.SqlRewriter.RewriteOptions;

/** nativeSQL through SqlRewriter. */
class SqlRewriterTest {

    private static String rewrite(RewriteOptions options, String sql) {
        return new SqlRewriter(options).rewrite(sql, "db");
    }

    @Test
    void commaJoinBecomesJoinOrCrossJoin() {
        assertEquals("SELECT a FROM t1 t1 JOIN  t2 t2 WHERE t1.x = t2.y",
                rewrite(new RewriteOptions().enabled(true).serverVersion(9), "SELECT a FROM t1, t2 WHERE t1.x = t2.y"));
        assertEquals("SELECT a FROM t1 t1 CROSS JOIN  t2 t2 WHERE t1.x = t2.y",
                rewrite(new RewriteOptions().enabled(true).serverVersion(9).crossJoin(true), "SELECT a FROM t1, t2 WHERE t1.x = t2.y"));
    }

    @Test
    void betweenIsRewrittenOnlyBelowVersion9() {
        assertEquals("SELECT * FROM s.t t WHERE a >= 1 AND a<= 5",
                rewrite(new RewriteOptions().enabled(true), "SELECT * FROM s.t WHERE a BETWEEN 1 AND 5"));
        assertEquals("SELECT * FROM s.t t WHERE a BETWEEN 1 AND 5",
                rewrite(new RewriteOptions().enabled(true).serverVersion(9), "SELECT * FROM s.t WHERE a BETWEEN 1 AND 5"));
        assertEquals("SELECT * FROM s.t t WHERE b IS NOT NULL AND a >= 1 AND a<= 5",
                rewrite(new RewriteOptions().enabled(true), "SELECT * FROM s.t WHERE b IS NOT NULL AND a BETWEEN 1 AND 5"));
    }

    @Test
    void insertRules() {
        assertEquals("INSERT INTO TABLE db.t (a,b) SELECT 1,2",
                rewrite(new RewriteOptions().enabled(true), "INSERT INTO t (a,b) VALUES (1,2)"));
        assertEquals("INSERT INTO TABLE t (a,b) VALUES (1,2)",
                rewrite(new RewriteOptions().enabled(true).tableOnly(true), "INSERT INTO t (a,b) VALUES (1,2)"));
        assertEquals("INSERT INTO t SELECT 1,2 UNION ALL SELECT 3,4",
                new SqlRewriter(new RewriteOptions().enabled(true)).rewriteInsertValues("INSERT INTO t VALUES (1,2),(3,4)", "db"));
    }

    @Test
    void disabledOrUnknownStatementGivesNull() {
        assertNull(rewrite(new RewriteOptions(), "SELECT a FROM t1, t2"));
        assertNull(rewrite(new RewriteOptions().enabled(true), "show tables"));
    }
}
