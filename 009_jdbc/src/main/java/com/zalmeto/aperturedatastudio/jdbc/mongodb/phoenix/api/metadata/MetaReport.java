package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/** A report (a named native procedure) that a data source offers; it is called by name. */
public interface MetaReport {
    String getName();
}
