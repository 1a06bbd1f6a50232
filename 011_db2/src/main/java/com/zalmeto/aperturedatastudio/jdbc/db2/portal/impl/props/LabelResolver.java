package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

/**
 * Gives the display label of a connection keyword.
 */
public interface LabelResolver {
  /** The label of the named keyword, or the given default when there is none. */
  String getLabel(String name, String defaultLabel);
}
