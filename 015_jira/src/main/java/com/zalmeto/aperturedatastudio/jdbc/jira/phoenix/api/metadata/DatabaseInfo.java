package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** Stand-in: no members are used yet. */
public class DatabaseInfo {
}
