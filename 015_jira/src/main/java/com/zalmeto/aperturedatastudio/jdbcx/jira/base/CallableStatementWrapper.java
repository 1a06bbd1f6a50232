package com.zalmeto.aperturedatastudio.jdbcx.jira.base;

/** Stand-in: BaseClassCreator names this type; no members are used yet. */
public class CallableStatementWrapper {
}
