package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** What a complex field is created in: a table or another complex field. */
public interface MetaParent extends TableDefinition
{
}
