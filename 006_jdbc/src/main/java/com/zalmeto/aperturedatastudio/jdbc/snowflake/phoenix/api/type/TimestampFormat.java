/*
 * Closed set of four timestamp format choices: ISO, EPOCH, ODATA2 and ODATA4.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

public enum TimestampFormat {
	ISO, EPOCH, ODATA2, ODATA4

}
