package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of a parenthesized list (an INSERT column or VALUES list, the column definitions of a
 * CREATE TABLE): the first parenthesis group in the node's children, split at its commas; a node
 * without one is split itself.
 */
public class WhereNodeCollector implements NodeListWrapper {
    final List<List<SqlNode>> items = new ArrayList<>();

    public int count(SqlNode node, BaseExceptions exceptions) throws SQLException {
        items.clear();
        if (node == null) return 0;
        SqlNode open = find(node);
        if (open == null) {
            items.addAll(SqlParser.split(node));
            return items.size();
        }
        int depth = 0;
        List<SqlNode> item = new ArrayList<>();
        for (SqlNode n = open.nextSibling; n != null; n = n.nextSibling) {
            if (n.type == SqlParser.OPEN) depth++;
            if (n.type == SqlParser.CLOSE && depth-- == 0) break;
            if (n.type == SqlParser.COMMA && depth == 0) {
                items.add(item);
                item = new ArrayList<>();
            } else {
                item.add(n);
            }
        }
        if (!item.isEmpty()) items.add(item);
        return items.size();
    }

    private static SqlNode find(SqlNode node) {
        for (SqlNode n = node.firstChild; n != null; n = n.nextSibling) {
            if (n.type == SqlParser.OPEN) return n;
            if (n.type == SqlParser.CLAUSE) {
                SqlNode inner = find(n);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    @Override
    public ParseNodeList getNodes(int item) {
        if (item < 0 || item >= items.size()) return null;
        ParseNodeList list = new ParseNodeList();
        for (SqlNode n : items.get(item)) list.add(n);
        return list;
    }

    @Override
    public ParseNodeList getValues(int item) {
        if (item < 0 || item >= items.size()) return null;
        ParseNodeList list = new ParseNodeList();
        for (SqlNode n : items.get(item)) if (n.type != SqlParser.BLANK) list.add(n);
        return list;
    }

    /** The item's first node takes the value; its other nodes become empty. */
    @Override
    public void setValue(int item, String value, BaseExceptions exceptions) throws SQLException {
        if (item < 0 || item >= items.size() || items.get(item).isEmpty()) throw exceptions.createException(6019);
        List<SqlNode> nodes = items.get(item);
        nodes.get(0).value = value;
        nodes.get(0).type = SqlParser.TEXT;
        nodes.get(0).clearChildren();
        for (int i = 1; i < nodes.size(); i++) {
            nodes.get(i).value = null;
            nodes.get(i).clearChildren();
        }
    }
}
