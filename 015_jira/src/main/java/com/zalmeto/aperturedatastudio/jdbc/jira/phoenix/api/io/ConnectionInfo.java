package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

/** Stand-in: no members are used yet. */
public class ConnectionInfo {
}
