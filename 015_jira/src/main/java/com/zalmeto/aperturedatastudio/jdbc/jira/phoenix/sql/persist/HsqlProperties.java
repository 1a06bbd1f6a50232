package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.persist;

/** Database properties; B sets an int value, p a boolean one. */
public class HsqlProperties extends java.util.Properties {
    public void B(String key, int value) { setProperty(key, String.valueOf(value)); }
    public void p(String key, boolean value) { setProperty(key, String.valueOf(value)); }
}
