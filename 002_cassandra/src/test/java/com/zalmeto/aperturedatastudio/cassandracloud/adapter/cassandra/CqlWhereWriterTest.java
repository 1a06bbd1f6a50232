package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaSession;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Comparison;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.ConditionList;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Expression;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.InList;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Literal;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Which WHERE conditions CqlWhereWriter pushes down to CQL, and how.
 */
class CqlWhereWriterTest {
    static Connection connection;
    static CassandraSession session;

    @BeforeAll
    static void connect() throws Exception {
        connection = DriverManager.getConnection(Node.url());
        session = connection.unwrap(CassandraSession.class);
    }

    @AfterAll
    static void disconnect() throws Exception {
        connection.close();
    }

    record Col(CassandraColumn c) implements Literal {
        public void accept(QueryVisitor v) throws SqlException { v.visitLiteral(this); }
        public int getKind() { return 0; }
        public ReferenceMetadata getReference() { return c; }
        public boolean isBound(MetaSession s) { return false; }
    }

    record Cmp(int kind, Col left, Object value) implements Comparison {
        public void accept(QueryVisitor v) throws SqlException { v.visitComparison(this); }
        public int getKind() { return kind; }
        public ReferenceMetadata getReference() { return left.c; }
        public boolean isBound(MetaSession s) { return false; }
        public Expression getLeft() { return left; }
        public Object valueFor(MetaSession s, DataType t) { return value; }
    }

    record In(Col left, Object... vals) implements InList {
        public void accept(QueryVisitor v) throws SqlException { v.visitInList(this); }
        public int getKind() { return 30; }
        public ReferenceMetadata getReference() { return left.c; }
        public boolean isBound(MetaSession s) { return false; }
        public Expression getLeft() { return left; }
        public Object[] values(MetaSession s, DataType t) { return vals; }
    }

    record Where(Expression... list) implements ConditionList {
        public void accept(QueryVisitor v) throws SqlException { v.renderWhere(this); }
        public int getKind() { return 0; }
        public ReferenceMetadata getReference() { return null; }
        public boolean isBound(MetaSession s) { return false; }
        public int size() { return list.length; }
        public Expression get(int index) { return list[index]; }
    }

    static Col col(CassandraTable t, String name, String type, int kind, boolean key, boolean partition, boolean indexed) {
        CassandraColumn c = new CassandraColumn(t, name, type, kind, null, null);
        c.isKey = key;
        c.isPartitionKey = partition;
        c.isIndexed = indexed;
        return new Col(c);
    }

    // ks.t (pk, ck1, ck2, a, b, c, v): partition key pk, clustering ck1 and ck2, index on v
    static final CassandraTable T = new CassandraTable("ks", "t", null);
    static final Col PK = col(T, "pk", "int", 0, true, true, false);
    static final Col CK1 = col(T, "ck1", "int", 0, true, false, false);
    static final Col CK2 = col(T, "ck2", "int", 0, true, false, false);
    static final Col A = col(T, "a", "int", 0, false, false, false);
    static final Col B = col(T, "b", "int", 0, false, false, false);
    static final Col C = col(T, "c", "int", 0, false, false, false);
    static final Col V = col(T, "v", "text", 0, false, false, true);

    static String where(Expression... conditions) {
        return new CqlWhereWriter(session, false).render(new Where(conditions)).toString();
    }

    @Test
    void keyConditionsComeInKeyOrderAndValuesAreLiterals() {
        assertEquals("pk = 1 AND ck1 > 2 AND v = 'O''Brien'",
                where(new Cmp(21, V, "O'Brien"), new Cmp(23, CK1, 2), new Cmp(21, PK, 1)));
        assertEquals("pk IN (1,2)", where(new In(PK, 1, 2)));
        // a condition on a column that is neither key nor indexed is not pushed down
        assertEquals("pk = 1", where(new Cmp(21, PK, 1), new Cmp(21, C, 3)));
    }

    @Test
    void aNullValueWritesNoCondition() {
        assertEquals("pk = 1", where(new Cmp(21, PK, 1), new Cmp(21, CK1, null)));
    }

    @Test
    void aRangeEndsTheClusteringPrefix() {
        assertEquals("pk = 1 AND ck1 > 2", where(new Cmp(21, PK, 1), new Cmp(23, CK1, 2), new Cmp(21, CK2, 3)));
        // a range on the partition key is not pushed down
        assertEquals("", where(new Cmp(23, PK, 1)));
    }

    @Test
    void anIncompletePartitionKeyIsDropped() {
        CassandraTable t = new CassandraTable("ks", "t2", null);
        Col pk1 = col(t, "pk1", "int", 0, true, true, false);
        col(t, "pk2", "int", 0, true, true, false);
        assertEquals("", where(new Cmp(21, pk1, 1)));
    }

    @Test
    void collectionConditions() {
        // child table of a list column: position (kind 4) without the value (kind 2)
        CassandraTable list = new CassandraTable("ks", "t_l", T);
        col(list, "pk", "int", 0, true, true, false);
        Col value = col(list, "l", "int", 2, false, false, true);
        Col position = col(list, "l_pos", "int", 4, false, false, false);
        SqlException e = assertThrows(SqlException.class,
                () -> new CqlWhereWriter(session, true).render(new Where(new Cmp(21, position, 0))));
        assertEquals(CassandraError.POSITION_CODE, e.getErrorCode());

        // a lone indexed equality on a collection element is written as contains / contains key
        assertEquals("l contains 7", new CqlWhereWriter(session, false).render(new Cmp(21, value, 7)).toString());
        CassandraTable map = new CassandraTable("ks", "t_m", T);
        Col key = col(map, "m", "text", 8, false, false, true);
        assertEquals("m contains key 'k'", new CqlWhereWriter(session, false).render(new Cmp(21, key, "k")).toString());
    }
}
