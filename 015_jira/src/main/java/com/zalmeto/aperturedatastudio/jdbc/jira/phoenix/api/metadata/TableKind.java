package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** Whether a table accepts writes (TABLE) or is read-only (VIEW). */
public enum TableKind
{
    TABLE, VIEW
}
