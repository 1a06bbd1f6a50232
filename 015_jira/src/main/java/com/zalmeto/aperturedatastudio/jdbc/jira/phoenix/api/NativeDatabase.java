package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/** The native metadata of a data provider; its packages (schemas) hold the tables. */
public abstract class NativeDatabase {
}
