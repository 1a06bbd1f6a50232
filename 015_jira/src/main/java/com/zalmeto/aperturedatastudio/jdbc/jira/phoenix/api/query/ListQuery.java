package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** Conditions that all hold (AND), as the request builder walks them. */
public interface ListQuery extends Precedence
{
}
