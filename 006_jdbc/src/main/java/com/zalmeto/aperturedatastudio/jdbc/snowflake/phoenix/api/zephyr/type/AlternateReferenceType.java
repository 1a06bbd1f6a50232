/*
 * Declares a StringType subclass whose only added member is one shared INSTANCE.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

public class AlternateReferenceType extends StringType {

    public static final AlternateReferenceType INSTANCE = new AlternateReferenceType();

}
