package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

/**
 * Common type of the handlers a template option may carry: a PropertyValidator checks the
 * options, a PropertyPostProcessor rewrites them, once all values are set.
 */
public interface ValueHandler
{
}
