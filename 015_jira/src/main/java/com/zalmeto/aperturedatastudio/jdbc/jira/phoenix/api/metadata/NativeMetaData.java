package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** The native metadata a driver's factory creates for a connection. */
public abstract class NativeMetaData implements DatabaseModel {
}
