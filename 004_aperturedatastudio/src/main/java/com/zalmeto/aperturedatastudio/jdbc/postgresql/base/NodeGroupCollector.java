package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the children of a node at its commas: the items of a parenthesized list, a SET list or
 * a select list. Each item is the list of its tokens, spaces left out. A whole tree gives the
 * items of the first parenthesized list of its first statement.
 */
public class NodeGroupCollector implements NodeGroupBank {

  protected final List<ObjectList> groups = new ArrayList<>();

  public int collect(ParseNode node, BaseExceptions exceptions) throws SQLException {
    groups.clear();
    if (node != null && node.kind == ParseNode.ROOT) {
      node = ParseNode.find(node.firstChild(), ParseNode.PAREN);
    }
    if (node == null) {
      return 0;
    }
    ObjectList group = new ObjectList();
    for (ParseNode c = node.firstChild(); c != null; c = c.nextSibling()) {
      boolean bracket = node.kind == ParseNode.PAREN && (c == node.firstChild() || c.nextSibling() == null) && c.kind == ParseNode.OPERATOR;
      if (c.kind == ParseNode.COMMA) {
        groups.add(group);
        group = new ObjectList();
      } else if (!bracket && c.kind != ParseNode.KEYWORD) {
        for (ParseNode leaf : ParseNode.leaves(c, new ArrayList<>())) {
          if (leaf.kind != ParseNode.SPACE && leaf.text != null) {
            group.add(leaf);
          }
        }
      }
    }
    if (!group.isEmpty() || !groups.isEmpty()) {
      groups.add(group);
    }
    return groups.size();
  }

  private ObjectList nodes(int index) throws SQLException {
    if (index < 0 || index >= groups.size()) {
      throw new SQLException("No item " + index + " in a list of " + groups.size(), "07009");
    }
    return groups.get(index);
  }

  @Override
  public ObjectList getNodes(int index) throws SQLException {
    return nodes(index);
  }

  @Override
  public ObjectList getGroup(int index) throws SQLException {
    ObjectList texts = new ObjectList();
    for (Object n : nodes(index)) {
      texts.add(((ParseNode) n).text);
    }
    return texts;
  }

  /** The first token of the item takes the value, the others are emptied. */
  @Override
  public void setGroup(int index, String value, BaseExceptions exceptions) throws SQLException {
    ObjectList items = nodes(index);
    for (int i = 0; i < items.size(); i++) {
      ((ParseNode) items.get(i)).text = i == 0 ? value : "";
    }
  }
}
