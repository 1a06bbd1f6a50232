package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

import java.util.ArrayList;

/**
 * The token nodes of the select list of a tree's first statement, spaces left out.
 */
public class SelectListLocator {

  public ObjectList locate(ParseNode tree, BaseExceptions exceptions) {
    ObjectList list = new ObjectList();
    ParseNode body = tree == null || tree.firstChild() == null ? null : tree.firstChild().firstChild();
    while (body != null && body.kind != ParseNode.BODY) {
      body = body.nextSibling();
    }
    if (body != null) {
      for (ParseNode leaf : ParseNode.leaves(body, new ArrayList<>())) {
        if (leaf.kind != ParseNode.SPACE && leaf.text != null && !leaf.text.isEmpty()) {
          list.add(leaf);
        }
      }
    }
    return list;
  }
}
