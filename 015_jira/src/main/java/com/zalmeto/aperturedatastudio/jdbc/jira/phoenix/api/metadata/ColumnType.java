package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** The shape of a complex field: an array (LIST), name/value pairs (MAP) or a structure (UDT). */
public enum ColumnType
{
    LIST, MAP, UDT
}
