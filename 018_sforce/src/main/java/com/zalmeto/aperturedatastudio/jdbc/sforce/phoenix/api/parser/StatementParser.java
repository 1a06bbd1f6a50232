package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.parser;

/**
 * The parser of a SQL statement, handed to column definitions while they parse their attributes.
 */
public class StatementParser
{
}
