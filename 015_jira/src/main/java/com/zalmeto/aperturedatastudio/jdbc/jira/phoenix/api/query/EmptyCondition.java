package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A condition that no row meets. */
public interface EmptyCondition
{
}
