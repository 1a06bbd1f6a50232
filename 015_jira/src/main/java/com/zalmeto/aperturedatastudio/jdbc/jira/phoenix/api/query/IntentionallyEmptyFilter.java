package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A condition that no row meets, as the request builder reads it. */
public interface IntentionallyEmptyFilter
{
}
