/*
 * Declares a mutable parse tree node that exposes an alias and text, holds children that can be
 * added or removed, and takes named boolean flags.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser;

public abstract interface ParseTreeNode
{
  public abstract String getAlias();

  public abstract String getText();

  public abstract void addChild(ParseTreeNode paramParseTreeNode);

  public abstract void setFlag(String paramString, boolean paramBoolean);

  public abstract void removeChild(ParseTreeNode paramParseTreeNode);
}
