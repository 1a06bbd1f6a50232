/*
 * Declares no members, so implementing it only tags a type.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser;

public abstract interface ParseMarker
{
}
