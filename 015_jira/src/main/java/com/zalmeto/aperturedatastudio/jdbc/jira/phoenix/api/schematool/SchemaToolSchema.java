package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.schematool;

/** Stand-in: no members are used yet. */
public class SchemaToolSchema {
}
