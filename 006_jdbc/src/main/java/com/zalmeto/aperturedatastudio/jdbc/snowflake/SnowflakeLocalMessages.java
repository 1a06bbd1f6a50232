/*
 * Adds ten numeric error codes, 11200 through 11209, to the Phoenix message set.
 * SnowflakeKeyPairAuthOptionsValidator raises 11204 by its literal value rather than through these
 * constants.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixMessages;

public class SnowflakeLocalMessages extends PhoenixMessages {
    public static final int ERROR_CODE_11200 = 11200;
    public static final int ERROR_CODE_11201 = 11201;
    public static final int ERROR_CODE_11202 = 11202;
    public static final int ERROR_CODE_11203 = 11203;
    public static final int ERROR_CODE_11204 = 11204;
    public static final int ERROR_CODE_11205 = 11205;
    public static final int ERROR_CODE_11206 = 11206;
    public static final int ERROR_CODE_11207 = 11207;
    public static final int ERROR_CODE_11208 = 11208;
    public static final int ERROR_CODE_11209 = 11209;
}
