package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** The native metadata a meta map is built from. */
public interface DatabaseModel
{
}
