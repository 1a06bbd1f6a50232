/*
 * Declares an empty, deprecated abstract base class with no members.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

@Deprecated
public abstract class LegacyStatementBase
{
}
