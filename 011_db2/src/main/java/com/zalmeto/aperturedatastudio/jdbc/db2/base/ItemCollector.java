package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The comma-separated items of a list node (a parenthesized list, a SET list, a select list), by
 * 0-based index. Each item is the list of its token nodes; spaces inside an item stay, those
 * before and after it are left out.
 */
public abstract class ItemCollector {
    private final List<ParameterList> items = new ArrayList<>();

    /** Splits the children of node at its commas; the brackets of a parenthesized list are left out. */
    protected int split(SqlNode node) {
        items.clear();
        if (node == null)
            return 0;
        ParameterList item = new ParameterList();
        for (SqlNode c = node.firstChild; c != null; c = c.nextSibling) {
            boolean bracket = node.type == SqlParser.PAREN && (c == node.firstChild || c.nextSibling == null)
                && c.type == SqlParser.OPERATOR;
            if (c.type == SqlParser.COMMA) {
                items.add(trim(item));
                item = new ParameterList();
            } else if (!bracket) {
                item.addAll(SqlParser.leaves(c, new ArrayList<>()));
            }
        }
        trim(item);
        if (!item.isEmpty() || !items.isEmpty())
            items.add(item);
        return items.size();
    }

    private static ParameterList trim(ParameterList item) {
        while (!item.isEmpty() && ((SqlNode) item.get(0)).type == SqlParser.SPACE)
            item.remove(0);
        while (!item.isEmpty() && ((SqlNode) item.get(item.size() - 1)).type == SqlParser.SPACE)
            item.remove(item.size() - 1);
        return item;
    }

    private ParameterList item(int index) throws SQLException {
        if (index < 0 || index >= items.size())
            throw new SQLException("No item " + index + " in a list of " + items.size(), "07009");
        return items.get(index);
    }

    /** The item's token nodes. */
    public ParameterList getItemAt(int index) throws SQLException {
        return item(index);
    }

    /** The texts of the item's tokens. */
    public ParameterList getItemList(int index) throws SQLException {
        ParameterList texts = new ParameterList();
        for (Object n : item(index))
            texts.add(((SqlNode) n).value);
        return texts;
    }

    /** Replaces the item's text in the tree: its first token takes the value, the others are emptied. */
    public void setItemAt(int index, String value, BaseExceptions exceptions) throws SQLException {
        ParameterList nodes = item(index);
        for (int i = 0; i < nodes.size(); i++)
            ((SqlNode) nodes.get(i)).value = i == 0 ? value : "";
    }
}
