package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata;

/**
 * A table named in a DDL statement.
 */
public class TableDescriptor
{
}
