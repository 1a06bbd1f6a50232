package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a tree statement by statement, one entry per statement, so that a text holding several
 * statements can be run one after another.
 */
public class ParameterNameCollector {

    /** The SQL text of each statement, trimmed; the ';' ending it only when keepSeparators. */
    public List<String> collectNames(SqlNode tree, boolean keepSeparators, BaseExceptions exceptions)
            throws SQLException {
        List<String> texts = new ArrayList<>();
        for (SqlNode stmt = tree.firstChild; stmt != null; stmt = stmt.nextSibling) {
            SqlNode last = stmt.firstChild;
            while (last != null && last.nextSibling != null)
                last = last.nextSibling;
            SqlNode semicolon = last == null ? null : SqlParser.find(last, SqlParser.SEMICOLON);
            String kept = semicolon == null ? null : semicolon.value;
            if (semicolon != null && !keepSeparators)
                semicolon.value = null;
            texts.add(new SqlTextBuilder().toSql(stmt, false, exceptions).trim());
            if (semicolon != null)
                semicolon.value = kept;
        }
        return texts;
    }

    /** The number of parameter markers of each statement. */
    public List<Integer> collectTypes(SqlNode tree, BaseExceptions exceptions) throws SQLException {
        List<Integer> sizes = new ArrayList<>();
        for (SqlNode stmt = tree.firstChild; stmt != null; stmt = stmt.nextSibling)
            sizes.add(new ParameterNodeCollector().collect(stmt, exceptions).size());
        return sizes;
    }
}
