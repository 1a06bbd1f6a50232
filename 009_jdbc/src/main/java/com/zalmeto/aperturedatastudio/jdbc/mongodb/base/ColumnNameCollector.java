package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Names and parameters of a statement's main list: the select list, the INSERT column list or
 * the SET assignments.
 */
public class ColumnNameCollector {

    private static SqlNode mainList(SqlNode root) {
        SqlNode values = null;
        for (SqlNode n = root.firstChild; n != null; n = n.nextSibling) {
            if (n.nextSibling == null || n.nextSibling.type != SqlParser.CLAUSE) continue;
            if (n.type == SqlNode.keywordSelect || n.type == SqlNode.keywordSet || n.type == SqlNode.keywordInto) return n.nextSibling;
            if (n.type == SqlNode.keywordValues && values == null) values = n.nextSibling;
        }
        return values;
    }

    /**
     * The name of each item: for a select item its alias or last name (quotes kept when
     * keepQuotes, else removed), for an assignment its column.
     */
    public List<String> collectColumnNames(SqlNode root, boolean keepQuotes, BaseExceptions exceptions) throws SQLException {
        List<String> names = new ArrayList<>();
        SqlNode list = mainList(root);
        if (list == null) return names;
        WhereNodeCollector insertColumns = new WhereNodeCollector();
        List<List<SqlNode>> items;
        SqlNode keyword = list.getPreviousSibling();
        if (keyword != null && keyword.type == SqlNode.keywordInto && insertColumns.count(list, exceptions) > 0) {
            items = insertColumns.items;
        } else {
            items = SqlParser.split(list);
        }
        for (List<SqlNode> item : items) {
            String name = null;
            for (SqlNode n : item) {
                if (n.type == SqlParser.BLANK || n.value == null) continue;
                if ("=".equals(n.value.trim())) break;
                if (n.type == SqlParser.TEXT) name = n.value.trim();
            }
            if (name != null && !keepQuotes && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).replace("\"\"", "\"");
            }
            names.add(name);
        }
        return names;
    }

    /** How many parameter markers each item holds. */
    public List<Integer> collectParameterCounts(SqlNode root, BaseExceptions exceptions) throws SQLException {
        List<Integer> counts = new ArrayList<>();
        SqlNode list = mainList(root);
        if (list == null) {
            counts.add(new ParameterCollector().collect(root, exceptions).size());
            return counts;
        }
        for (List<SqlNode> item : SqlParser.split(list)) {
            int n = 0;
            for (SqlNode node : item) n += new ParameterCollector().collect(node, exceptions).size();
            counts.add(n);
        }
        return counts;
    }
}
