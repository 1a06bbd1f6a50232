package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.SyntaxType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Schema;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Table;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.TableKind;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PassthruSyntaxTest {

    private static GoogleBigQuerySession session(String syntax) {
        Properties p = new Properties();
        p.setProperty("Project", "p");
        p.setProperty("Dataset", "d");
        p.setProperty("Syntax", syntax);
        MetaMap map = new MetaMap();
        Schema local = new Schema("PUBLIC", false, true);
        local.addTable(new Table("LOCALT", TableKind.LOCAL));
        map.addSchema(local);
        Schema remote = new Schema("p:d", true, false);
        Table t = new Table("t", TableKind.NATIVE);
        t.addColumn(new ColumnMeta("a", null));
        t.addColumn(new ColumnMeta("b", null));
        remote.addTable(t);
        map.addSchema(remote);
        return new GoogleBigQuerySession(new ConnectionProperties(p), map);
    }

    private static GoogleBigQueryStatement classify(String sql) {
        return PassthruSyntax.classifyPassthru(session("0"), sql);
    }

    @Test
    void selectFromRemoteTableTakesConfiguredDialect() {
        GoogleBigQueryStatement s = classify("SELECT * FROM ds.tbl WHERE x = 1");
        assertEquals(SyntaxType.GoogleBigQueryStandard, s.syntax());
        assertEquals("tbl", s.getTableName());
        assertEquals("ds", s.getSchemaName());
        assertEquals(SyntaxType.GoogleBigQueryLegacy,
                PassthruSyntax.classifyPassthru(session("1"), "SELECT * FROM tbl").syntax());
    }

    @Test
    void dialectRules() {
        assertEquals(SyntaxType.GoogleBigQueryLegacy, classify("SELECT * FROM proj:ds.tbl").syntax());
        assertEquals(SyntaxType.GoogleBigQueryStandard,
                PassthruSyntax.classifyPassthru(session("1"), "WITH x AS (SELECT 1) SELECT * FROM x").syntax());
        assertEquals(SyntaxType.GoogleBigQueryStandard,
                PassthruSyntax.classifyPassthru(session("1"), "SELECT 1 IN UNNEST([1, 2]) FROM t").syntax());
    }

    @Test
    void tableOfNonNativeSchemaIsNotPassedThrough() {
        assertNull(classify("SELECT * FROM PUBLIC.localt"));
        // A quoted name keeps its case and so misses LOCALT.
        assertEquals(SyntaxType.GoogleBigQueryStandard, classify("SELECT * FROM `PUBLIC.localt`").syntax());
        // With a Dataset option, an unqualified name is looked up in that dataset only.
        assertEquals(SyntaxType.GoogleBigQueryStandard, classify("SELECT * FROM localt").syntax());
        assertNull(classify("SELECT * FROM INFORMATION_SCHEMA.TABLES"));
        assertNull(classify("CALL proc()"));
        assertNull(classify("-- only a comment"));
    }

    @Test
    void dmlAndDdlAreRecorded() {
        GoogleBigQueryStatement insert = classify("INSERT INTO ds.t (a) VALUES (@val, ?)");
        assertEquals(135, insert.getToken());
        assertEquals(Arrays.asList("val", null), insert.getParameters());
        assertEquals(SyntaxType.GoogleBigQueryStandard, insert.syntax());

        GoogleBigQueryStatement create = classify("CREATE TABLE ds.x AS SELECT a FROM ds.t");
        assertEquals(55, create.getToken());
        assertTrue(create.isCreateAsSelect());
    }

    @Test
    void plainColumnListOverNativeTableIsPreview() {
        GoogleBigQueryStatement s = classify("SELECT a, t.b FROM t");
        assertEquals(SyntaxType.GoogleBigQueryPreview, s.syntax());
        assertEquals("a", s.getColumns()[0].getName());
        assertEquals("b", s.getColumns()[1].getName());
        assertEquals(SyntaxType.GoogleBigQueryStandard, classify("SELECT a, c FROM t").syntax());
    }
}
