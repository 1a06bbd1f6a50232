package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api;

/**
 * State shared while a DDL statement is parsed.
 */
public class ParseContext
{
}
