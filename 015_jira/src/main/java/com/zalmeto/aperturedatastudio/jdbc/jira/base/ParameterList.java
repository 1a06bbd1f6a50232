package com.zalmeto.aperturedatastudio.jdbc.jira.base;

/** Stand-in: BaseClassCreator names this type; no members are used yet. */
public class ParameterList {
}
