package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of a select list (counted from a statement's root) or of a SET clause (counted from
 * the clause), split at the commas outside parentheses.
 */
public class FieldListParser {
    private final List<List<SqlNode>> items = new ArrayList<>();
    private SqlNode list;

    /** The select list of a root; a clause node itself otherwise. */
    private static SqlNode listOf(SqlNode node) {
        if (node == null || node.type == SqlParser.CLAUSE) return node;
        for (SqlNode n = node.firstChild; n != null; n = n.nextSibling) {
            if (n.type == SqlNode.keywordSelect && n.nextSibling != null && n.nextSibling.type == SqlParser.CLAUSE) return n.nextSibling;
        }
        return null;
    }

    /** The list of the statement at root up to its first FROM... replaced by the expression text. */
    public void parse(SqlNode root, String expression, BaseExceptions exceptions) throws SQLException {
        SqlNode target = listOf(root);
        if (target == null) throw exceptions.createException(6018);
        target.clearChildren();
        target.firstChild = null;
        target.appendChild(new SqlNode(SqlParser.BLANK, " "));
        target.appendChild(new SqlNode(SqlParser.TEXT, expression));
        target.appendChild(new SqlNode(SqlParser.BLANK, " "));
    }

    public int count(SqlNode node, BaseExceptions exceptions) throws SQLException {
        list = listOf(node);
        items.clear();
        if (list != null) items.addAll(SqlParser.split(list));
        return items.size();
    }

    /** The texts of the item's tokens, each with the blanks before it (none before the first). */
    public ParseNodeList getFieldRow(int item) {
        ParseNodeList row = new ParseNodeList();
        if (item >= 0 && item < items.size()) {
            for (SqlNode n : items.get(item)) {
                if (n.type != SqlParser.BLANK && n.value != null) row.add(row.size() == 0 ? n.value.trim() : n.value);
            }
        }
        return row;
    }

    /** The item's token nodes (blanks left out). */
    public ParseNodeList getValueRow(int item) {
        ParseNodeList row = new ParseNodeList();
        if (item >= 0 && item < items.size()) {
            for (SqlNode n : items.get(item)) if (n.type != SqlParser.BLANK) row.add(n);
        }
        return row;
    }

    /** The item's first node takes the text; its other nodes become empty. */
    public void setValue(int item, String value, BaseExceptions exceptions) throws SQLException {
        if (item < 0 || item >= items.size() || items.get(item).isEmpty()) throw exceptions.createException(6019);
        List<SqlNode> nodes = items.get(item);
        nodes.get(0).value = value;
        nodes.get(0).type = SqlParser.TEXT;
        for (int i = 1; i < nodes.size(); i++) nodes.get(i).value = null;
    }
}
