package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ObjectList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The comma-separated items of a list node (a parenthesized list, a SET list, a select list), by
 * 0-based index. Each item is the list of its token nodes; spaces inside an item stay, those
 * before and after it are left out.
 */
public abstract class TokenListHolder {

    private final List<ObjectList> rows = new ArrayList<>();

    /** Splits the children of node at its commas; the brackets of a parenthesized list are left out. */
    protected int split(ParseNode node) {
        rows.clear();
        if (node == null) {
            return 0;
        }
        ObjectList row = new ObjectList();
        for (ParseNode c = node.child; c != null; c = c.next) {
            boolean bracket = node.type == ParseNode.PAREN && (c == node.child || c.next == null)
                    && c.type == ParseNode.OPERATOR;
            if (c.type == ParseNode.COMMA) {
                rows.add(trim(row));
                row = new ObjectList();
            } else if (!bracket) {
                row.addAll(ParseNode.leaves(c, new ArrayList<>()));
            }
        }
        trim(row);
        if (!row.isEmpty() || !rows.isEmpty()) {
            rows.add(row);
        }
        return rows.size();
    }

    private static ObjectList trim(ObjectList row) {
        while (!row.isEmpty() && ((ParseNode) row.firstElement()).type == ParseNode.SPACE) {
            row.remove(0);
        }
        while (!row.isEmpty() && ((ParseNode) row.lastElement()).type == ParseNode.SPACE) {
            row.remove(row.size() - 1);
        }
        return row;
    }

    private ObjectList row(int index) throws SQLException {
        if (index < 0 || index >= rows.size()) {
            throw new SQLException("No item " + index + " in a list of " + rows.size(), "07009");
        }
        return rows.get(index);
    }

    /** The item's token nodes. */
    public ObjectList getNodes(int index) throws SQLException {
        return row(index);
    }

    /** The texts of the item's tokens. */
    public ObjectList getTokens(int index) throws SQLException {
        ObjectList texts = new ObjectList();
        for (Object n : row(index)) {
            texts.add(((ParseNode) n).value);
        }
        return texts;
    }

    /** Replaces the item's text in the tree: its first token takes the value, the others are emptied. */
    public void setToken(int index, String value, BaseExceptions exceptions) throws SQLException {
        ObjectList items = row(index);
        for (int i = 0; i < items.size(); i++) {
            ((ParseNode) items.get(i)).value = i == 0 ? value : "";
        }
    }
}
