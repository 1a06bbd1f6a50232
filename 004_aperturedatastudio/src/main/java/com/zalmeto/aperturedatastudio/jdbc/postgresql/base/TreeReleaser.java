package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * Unlinks the nodes of a tree so that none keeps another alive.
 */
public class TreeReleaser {

  private BaseExceptions exceptions;

  public void setExceptions(BaseExceptions exceptions) {
    this.exceptions = exceptions;
  }

  public void release(ParseNode node) {
    if (node == null) {
      return;
    }
    for (ParseNode c = node.firstChild(); c != null; c = c.nextSibling()) {
      release(c);
    }
    node.clearChildren();
    node.parent = null;
    node.linkHead = null;
    node.linkNext = null;
  }
}
