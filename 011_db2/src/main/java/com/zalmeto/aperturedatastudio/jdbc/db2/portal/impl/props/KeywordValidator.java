package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

/**
 * The check a connection keyword carries for its values; the keyword hands it out unchanged.
 */
public interface KeywordValidator {
}
