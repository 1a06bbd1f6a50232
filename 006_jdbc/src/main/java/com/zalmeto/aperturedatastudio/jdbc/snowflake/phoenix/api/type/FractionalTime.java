/*
 * Sub-second part of a time value: its nanos, its scale and its text form.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

public interface FractionalTime {

	public int getNanos();

	public int getScale();

	public String formatFraction();
}
