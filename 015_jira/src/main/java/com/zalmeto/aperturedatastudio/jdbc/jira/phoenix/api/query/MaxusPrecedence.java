package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** The rows of either of two queries (UNION); request parameters cannot express it. */
public interface MaxusPrecedence extends Precedence
{
}
