package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** The rows that two queries both return (INTERSECT); request parameters cannot express it. */
public interface IntersectPrecedence extends Precedence
{
}
