/*
 * Declares no members; RequiredValidator implements it as a tag.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

public abstract interface PropertyMarker
{
}
