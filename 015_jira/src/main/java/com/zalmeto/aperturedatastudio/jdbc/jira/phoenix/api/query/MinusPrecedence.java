package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Rows a condition excludes (NOT); request parameters cannot express it. */
public interface MinusPrecedence
{
}
