package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a tree statement by statement, one entry per statement, so that a text holding several
 * statements can be run one after another.
 */
public class ColumnReader {

    /** The SQL text of each statement, trimmed; the ';' ending it only when keepSeparators. */
    public List<String> readColumnNames(ParseNode tree, boolean keepSeparators, BaseExceptions exceptions)
            throws SQLException {
        List<String> texts = new ArrayList<>();
        for (ParseNode stmt = tree.child; stmt != null; stmt = stmt.next) {
            ParseNode last = stmt.child;
            while (last != null && last.next != null) {
                last = last.next;
            }
            ParseNode semicolon = last == null ? null : ParseNode.find(last, ParseNode.SEMICOLON);
            if (semicolon != null && !keepSeparators) {
                String kept = semicolon.value;
                semicolon.value = null;
                texts.add(new SqlTextBuilder().buildText(stmt, false, exceptions).trim());
                semicolon.value = kept;
            } else {
                texts.add(new SqlTextBuilder().buildText(stmt, false, exceptions).trim());
            }
        }
        return texts;
    }

    /** The number of parameter markers of each statement. */
    public List<Integer> readParameterPositions(ParseNode tree, BaseExceptions exceptions) throws SQLException {
        List<Integer> sizes = new ArrayList<>();
        for (ParseNode stmt = tree.child; stmt != null; stmt = stmt.next) {
            sizes.add(new ParameterCollector().collect(stmt, exceptions).size());
        }
        return sizes;
    }
}
